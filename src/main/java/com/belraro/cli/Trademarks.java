package com.belraro.cli;

import java.time.LocalDate;

public class Trademarks {

    private final static int SAFE_END_YEAR = 2023;

    public static String getCopyrightStatement() {
        // A system clock set to an earlier year still yields the floor year.
        int year = Math.max(SAFE_END_YEAR, LocalDate.now().getYear());
        return "© 2017-" + year + " Belraro Ltd - All rights reserved";
    }

}
