/*
 * Writes a verbose log line through SdkLog under the fixed tag Prooface.
 */
package com.ixrevan.sns.internal.features.presentation.prooface.utils

import com.ixrevan.sns.internal.log.SdkLog

fun proofaceLog(message: String) = SdkLog.v("Prooface", message)
