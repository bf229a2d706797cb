package com.veltalia.online.event

/**
 * Posted on the default EventBus after a contract is cancelled.
 */
class ContractCancelEvent
