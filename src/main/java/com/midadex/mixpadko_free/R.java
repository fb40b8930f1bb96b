package com.midadex.mixpadko_free;

public final class R {
    private R() { }
}
