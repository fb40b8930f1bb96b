package com.midadex.mixpadcn_free;

public final class R {
    private R() { }
}
