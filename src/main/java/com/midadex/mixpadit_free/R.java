package com.midadex.mixpadit_free;

public final class R {
    private R() { }
}
