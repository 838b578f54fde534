package com.zenvobex.android.genericpassenger.payment;

import java.util.concurrent.atomic.AtomicLong;

public class PaymentIdentifier {
    // Seeded with the clock so that ids do not repeat across starts either.
    private static final AtomicLong sLastId = new AtomicLong(System.currentTimeMillis());

    public static long nextId() { return sLastId.incrementAndGet(); }
}
