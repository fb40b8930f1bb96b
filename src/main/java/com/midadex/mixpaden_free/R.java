package com.midadex.mixpaden_free;

public final class R {
    private R() { }
}
