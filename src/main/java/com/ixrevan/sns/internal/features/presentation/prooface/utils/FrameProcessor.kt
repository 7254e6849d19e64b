/*
 * Wraps the handling of one camera frame so that a failing handler does not leave the frame open.
 */
package com.ixrevan.sns.internal.features.presentation.prooface.utils

import androidx.camera.core.ImageProxy
import com.ixrevan.sns.internal.core.domain.facedetector.FaceDetector
import com.ixrevan.sns.internal.features.presentation.prooface.session.SessionErrorListener

/**
 * Hands a camera frame to a block that either keeps it or calls `release`. A failing block releases
 * the frame and reports the error. The faces come from the screen's detector, so [config] is only
 * carried here.
 */
class FrameProcessor(
    config: FaceDetector.Config,
    private val errorListener: SessionErrorListener,
) {
    fun process(image: ImageProxy, block: (release: () -> Unit) -> Unit) {
        // The block receives this lambda and decides when the frame closes; on success, this
        // method never closes the frame itself.
        val release = { image.close() }
        try {
            block(release)
        } catch (e: Exception) {
            release()
            errorListener.onError(e)
        }
    }
}
