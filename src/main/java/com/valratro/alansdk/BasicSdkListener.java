package com.valratro.alansdk;

// legacy
@Deprecated
public abstract class BasicSdkListener extends AlanCallback {    
}
