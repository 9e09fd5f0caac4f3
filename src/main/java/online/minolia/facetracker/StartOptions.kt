package online.minolia.facetracker

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** KahfFaceTracker.start's options, as JavaScript passes them. */
class StartOptions : Record {
  /** Which camera tracks the face: "front" (the default) or "back". */
  @Field
  val facing: String = "front"
}
