// Stand-in for Expo's modules core (expo-modules-core): a typed argument built from a JavaScript
// object; each property marked @Field takes the object's value of the same name.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
