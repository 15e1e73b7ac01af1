/*
 * Stub base for NativeFaceDetectorCreator; asInterface maps a null IBinder to null.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public abstract class NativeFaceDetectorCreatorStub extends BinderStubBase implements NativeFaceDetectorCreator {

    public static NativeFaceDetectorCreator asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // A same-process binder yields its local object directly; anything else is wrapped in a
        // new NativeFaceDetectorCreatorProxy around the binder.
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.vision.face.internal.client.INativeFaceDetectorCreator");
        return (localInterface instanceof NativeFaceDetectorCreator) ? (NativeFaceDetectorCreator) localInterface : new NativeFaceDetectorCreatorProxy(iBinder);
    }
}
