package e.e.a;

import android.app.Activity;
import android.app.Application;

/**
 * Stand-in for the premium-purchase (in-app billing) library, which no registry serves. There is
 * no store behind it: it answers unpaid, so every purchase asked for ends without a purchase. The
 * listeners are told only when the purchase state changes, which without a store it never does.
 */
public class a {

    /** Reached as {@code a.f.a(application)}: one instance per process. */
    public static final Factory f = new Factory();

    public static final class Factory {
        private a instance;

        public synchronized a a(Application application) {
            if (instance == null) {
                instance = new a();
            }
            return instance;
        }
    }

    /** Told each time the purchase state changes. */
    public interface PurchaseListener {
        void onPurchasesUpdated();
    }

    private int purchaseRequests;

    /** Connects to the store; there is none, so nothing is bought. */
    public void w() {
    }

    /** Registers a listener; the purchase state never changes here, so none is kept. */
    public void i(PurchaseListener listener) {
    }

    /** Asks for the purchase; with no store it ends unpaid, so the purchase state stays. */
    public void s(Activity activity) {
        purchaseRequests++;
    }

    /** Disconnects; there is nothing to drop. */
    public void l() {
    }

    public int getPurchaseRequests() {
        return purchaseRequests;
    }
}
