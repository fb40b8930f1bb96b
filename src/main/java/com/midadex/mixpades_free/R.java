package com.midadex.mixpades_free;

public final class R {
    private R() { }
}
