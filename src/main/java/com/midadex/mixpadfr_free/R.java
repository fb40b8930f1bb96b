package com.midadex.mixpadfr_free;

public final class R {
    private R() { }
}
