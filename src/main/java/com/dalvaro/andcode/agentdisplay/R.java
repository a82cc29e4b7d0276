package com.dalvaro.andcode.agentdisplay;

public final class R {
    private R() {}
}
