package com.midadex.mixpadde_free;

public final class R {
    private R() { }
}
