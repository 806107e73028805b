package com.telvofen.openedgemobile.emv.core;

import com.telvofen.openedgemobile.emv.device.CardType.DeviceResponse;
import com.telvofen.openedgemobile.emv.response.CardData;

import java.util.List;

/**
 * Receives the card reader's events; EmvController implements it.
 */
public interface EmvCallback {
    /**
     * @param code what the reader reports
     */
    void onResponse(DeviceResponse code);

    /**
     * @param code     what the reader reports
     * @param cardData the card data read with it
     */
    void onResponse(DeviceResponse code, CardData cardData);

    /**
     * @param applications the EMV applications on the card; the choice goes back by index
     */
    void onApplicationList(List<String> applications);
}
