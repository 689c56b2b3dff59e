/*
 * Returns an installed package's signatures through PackageManager, handing its byte variant to
 * the superclass constructor.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

public final class PackageSignatureReader extends AbstractSignatureReader {
   @Override
   public final Signature[] getSignatures(PackageManager packageManager, String packagePath) throws PackageManager.NameNotFoundException {
      // GET_SIGNATURES asks PackageManager to fill the signatures field; an unknown name raises
      // NameNotFoundException to the caller.
      return packageManager.getPackageInfo(packagePath, PackageManager.GET_SIGNATURES).signatures;
   }

   public PackageSignatureReader(byte variant) {
      super(variant);
   }
}
