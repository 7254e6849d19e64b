// Stand-in for CameraX's ImageProxy (camera-core is not served as a plain jar): only the member
// that this SDK calls, close(), to release a camera frame.
package androidx.camera.core

/**
 * Only close is declared here; CameraX's ImageProxy also exposes the frame's width, height,
 * format, planes, crop rect and image info.
 */
interface ImageProxy : AutoCloseable {
    override fun close()
}
