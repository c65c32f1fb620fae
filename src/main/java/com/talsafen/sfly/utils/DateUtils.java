package com.talsafen.sfly.utils;

import java.util.Date;
import java.util.Random;

public class DateUtils {

    /**
     * A random moment within the next 24 hours, so uploads from many devices spread over the day.
     */
    public static Date randomDate() {
        long dayMillis = 24L * 60 * 60 * 1000;
        long offset = (long) (new Random().nextDouble() * dayMillis);
        return new Date(System.currentTimeMillis() + offset);
    }
}
