package com.midadex.mixpadjp_free;

public final class R {
    private R() { }
}
