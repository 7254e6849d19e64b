/*
 * Declares FaceDetector with an empty Config class that other layers pass along.
 */
package com.ixrevan.sns.internal.core.domain.facedetector

/**
 * Face detection runs in the screen, which hands each frame's face box to the view model; this
 * layer only carries the detector's configuration.
 */
class FaceDetector {
    class Config
}
