package com.veltalia.online.serial;

import java.io.Serializable;

/**
 * Marker type with no fields, so it carries no state when serialized.
 */
public final class SerialTokenB implements Serializable {

}
