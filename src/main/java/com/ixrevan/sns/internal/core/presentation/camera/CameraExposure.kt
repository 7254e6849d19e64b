package com.ixrevan.sns.internal.core.presentation.camera

/**
 * The exposure a camera was opened with, as the screen reports it when the camera is ready.
 */
class CameraExposure
