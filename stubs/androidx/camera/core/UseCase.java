/* Stand-in for the CameraX (androidx.camera) class of the same name: only the members zxing-lite's CaptureActivity and DefaultCameraScan call. */
package androidx.camera.core;

/** A use case bound to a camera (a preview or an image analysis). */
public abstract class UseCase
{
}
