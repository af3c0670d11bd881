// Stand-in for the Hytale server API (not the real server): sound mixer categories.
package com.hypixel.hytale.protocol;

public enum SoundCategory { Ambient, SFX, UI, Voice }
