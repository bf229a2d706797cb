package com.veltalia.online.serial;

import java.io.Serializable;

/**
 * EventBus event that makes a contract details screen redraw its QR code.
 * Marker type with no fields, so it carries no state when serialized.
 */
public final class QrCodeRefreshEvent implements Serializable {

}
