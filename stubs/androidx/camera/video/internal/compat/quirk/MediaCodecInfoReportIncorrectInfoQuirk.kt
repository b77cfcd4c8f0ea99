// Stand-in for CameraX's quirk class, which Maven Central does not serve: the class alone.
package androidx.camera.video.internal.compat.quirk

/**
 * Implements no Quirk, unlike CameraX's class.
 */
class MediaCodecInfoReportIncorrectInfoQuirk
