package com.obsalio.stub.billing;

/**
 * Stand-in for the app store's billing service, which can't be had here. Every purchase answers
 * unpaid; only a test's own call to setPaidForTest changes that.
 */
public final class BillingStandIn {
    public interface PurchaseListener {
        void onPurchaseResult(boolean paid);
    }

    private static boolean paid = false;

    private BillingStandIn() {
    }

    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    public static void purchase(String productId, PurchaseListener listener) {
        listener.onPurchaseResult(paid);
    }
}
