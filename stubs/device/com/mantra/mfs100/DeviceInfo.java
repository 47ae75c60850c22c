package com.mantra.mfs100;

/**
 * Stand-in for the fingerprint scanner SDK's DeviceInfo. The app only keeps the reference.
 */
public class DeviceInfo {
}
