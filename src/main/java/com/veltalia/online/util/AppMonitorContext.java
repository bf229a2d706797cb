package com.veltalia.online.util;

import com.github.moduth.blockcanary.BlockCanaryContext;

/**
 * The app's BlockCanary context; it keeps the library's defaults.
 */
public class AppMonitorContext extends BlockCanaryContext {
}
