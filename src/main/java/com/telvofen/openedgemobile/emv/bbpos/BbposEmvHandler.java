/*
 * Connects a card reader's event interface to the app's EmvCallback. It starts card checks and EMV
 * transactions from CardReadInfo, then turns each reader event into a CardType.DeviceResponse,
 * often with CardData or EmvCardData attached. Instance fields carry state from one event to the
 * next: tryCount counts failed reads toward a limit of three, fallbackPending marks a chip with no
 * matching application, onlineStarted separates results before and after an online request, and
 * batchData keeps the latest TLV for decoding. The usual order is to construct with a context,
 * check or start the transaction, answer the online request through sendOnlineResult, and then
 * handle the final result. Most of the interface's remaining events are only logged.
 */
package com.telvofen.openedgemobile.emv.bbpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.bbpos.b.a_2;
import com.telvofen.openedgemobile.emv.device.CardType;
import com.telvofen.openedgemobile.emv.core.EmvCallback;
import com.telvofen.openedgemobile.emv.reader.CardReader;
import com.telvofen.openedgemobile.emv.response.CardData;
import com.telvofen.openedgemobile.emv.response.CardReadInfo;
import com.telvofen.openedgemobile.emv.response.EmvCardData;
import com.telvofen.openedgemobile.emv.util.DebugLog;
import com.telvofen.openedgemobile.emv.util.TransactionUtils;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements a_2.a_3, so the object registered through a_2.a in the constructor receives every
 * event method below. Every override here is final, so subclasses cannot change how events are
 * handled.
 */
public abstract class BbposEmvHandler extends CardReader implements a_2.a_3 {
    /**
     * Every use is null-checked, so events that arrive after reset, or on an instance built with
     * the no-argument constructor, are only logged.
     */
    private EmvCallback callback;
    /**
     * Set when the reader asks for online processing and cleared when a transaction starts. After
     * that request, TERMINATED, DECLINED and ICC_CARD_REMOVED are all reported as declined by card.
     */
    private boolean onlineStarted = false;
    /**
     * True only after a NO_EMV_APPS result whose TLV lacks tag 84. Every transaction result clears
     * it first, and an accepted swipe in the MSR branch also clears it.
     */
    private boolean fallbackPending =false;
    /**
     * Counts failed reads since the last accepted swipe. handleReadFailure and the
     * MAG_HEAD_FAIL/NOT_ICC branch increment it, and the MSR branch sets it back to zero. A
     * nonzero value turns BAD_SWIPE and chip-card swipes into fallback responses.
     */
    public int tryCount;
    /**
     * Holds whichever of the batch-data or reversal-data TLV arrived last. startEmvTransaction
     * does not reset it, and it is decoded with a_2.l when a final result needs EmvCardData.
     */
    private String batchData;
    /**
     * Set only by the context constructor and nulled by reset. startCheckCard is the only method
     * that calls through it; the other methods use a_2's static methods.
     */
    public a_2 bbposR;

    @Override
    public final void initialize() {
        LogWriter.logDebug(BbposEmvHandler.class.getSimpleName(),"cancelCheckCard");
        a_2.L();
    }

    @Override
    public final void shutdown() {
        a_2.j(true);
    }


    @Override
    public final void reset() {
        LogWriter.logDebug(BbposEmvHandler.class.getSimpleName(),"releaseResources");
        DebugLog.trace(getClass(), "releaseResources()");
        a_2.K();
        // After this, reader events only log, and startCheckCard cannot run on this instance
        // because bbposR is null.
        bbposR = null;
        callback = null;
    }


    /**
     * Returns null for null input. Otherwise the key, track 1 and their separators are always
     * written, even when blank, while track 2 and track 3 each add their own trailing separator
     * only when present. Example: key K, blank track 1, track 2 T2 and no track 3 give
     * WALKER|K||T2|.
     */
    @Override
    public final String formatCommand(CardData cardData) {

        String command = null;
        if (cardData != null) {
            StringBuilder stringBuilder = new StringBuilder("WALKER");
            stringBuilder.append("|");
            if (!TransactionUtils.isBlank(cardData.getKsn())) {
                stringBuilder.append(cardData.getKsn());
            }
            stringBuilder.append("|");
            if (!TransactionUtils.isBlank(cardData.encTrack1)) {
                stringBuilder.append(cardData.encTrack1);
            }
            stringBuilder.append("|");
            if (!TransactionUtils.isBlank(cardData.getEncTrack2())) {
                stringBuilder.append(cardData.getEncTrack2() + "|");
            }
            if (!TransactionUtils.isBlank(cardData.encTrack3)) {
                stringBuilder.append(cardData.encTrack3 + "|");
            }
            command = stringBuilder.toString();
        }
        return command;
    }

    /**
     * This form leaves callback and bbposR unset, so startCheckCard cannot be used with it.
     */
    public BbposEmvHandler(){}

    /**
     * The callback is assigned first, so any event delivered during the two reader calls that
     * follow already reaches it.
     */
    public BbposEmvHandler(Context context, EmvCallback cb){
        DebugLog.trace(getClass(),"Bbpos()");
        callback = cb;
        bbposR = a_2.a(context,this);
        a_2.W();
    }

    @Override
    public final void A() {

        Log.e("EMV", "onRequestFinalConfirm");

        // Sends FINAL_CARD_CONFIRM with no data attached.
        if(callback!= null){
            callback.onResponse(CardType.DeviceResponse.FINAL_CARD_CONFIRM);
        }
    }

    @Override
    public final void a() {

        Log.e("EMV", "onWaitingReprintOrPrintNext");
    }

    @Override
    public final void B() {

    }

    @Override
    public final void C() {

    }


    @Override
    public final void selectApplication(int index){
        // The index is passed through unchanged, with no range check here.
        a_2.b(index);
    }



    /**
     * Decodes the stored batchData rather than any new TLV, and does so even when no callback is
     * set.
     */
    private void notifyDeclinedByCard(){

        Hashtable<String ,String > valueTlvTable = a_2.l(batchData);

        if(callback!=null){
            EmvCardData emvCardData = new EmvCardData(valueTlvTable);
            callback.onResponse(CardType.DeviceResponse.EMV_DECLINED_BY_CARD,emvCardData);
        }

    }
    /**
     * Increments before testing. Starting from 0, the first and second calls report
     * COULDNT_READ_CARD and the third reports MAX_TRIES_REACHED. Because the test is equality, a
     * fourth call without a reset reports COULDNT_READ_CARD again.
     */
    private void handleReadFailure() {
        // Try upto 3 times
        tryCount++;
        if (callback!= null&& tryCount==3) {
            callback.onResponse(CardType.DeviceResponse.MAX_TRIES_REACHED);
        }
        else{
            if(callback!= null){
                callback.onResponse(CardType.DeviceResponse.COULDNT_READ_CARD);
            }
        }

    }

    @Override
    public final void a(a_2.b_2 batteryStatus) {

        DebugLog.trace(getClass(),"onBatteryLow()");

        LogWriter.logDebug(BbposEmvHandler.class.getSimpleName(),"onBatteryLow");
    }

    /**
     * The GPRS, WiFi, USB and serial events from here to l() only log, apart from the Bluetooth
     * connect and disconnect events, which are forwarded to the callback.
     */
    @Override
    public final void i() {

        Log.e("EMV", "onReturnUpdateGprsSettingsResult");
    }

    @Override
    public final void j() {

        Log.e("EMV", "onReturnUpdateWiFiSettingsResult");
    }

    @Override
    public final void e() {

        Log.e("EMV", "onUsbConnected");
    }

    @Override
    public final void f() {

        Log.e("EMV", "onUsbDisconnected");
    }


    @Override
    public final void g() {

        Log.e("EMV", "onSerialConnected");
    }

    @Override
    public final void h() {

        Log.e("EMV", "onSerialDisconnected");
    }

    @Override
    public final void a(BluetoothDevice bluetoothDevice) {
        LogWriter.logDebug(BbposEmvHandler.class.getSimpleName(),"onBTConnected: ");
        DebugLog.trace(getClass(),"onBTConnected()");

        if(callback != null){
            callback.onResponse(CardType.DeviceResponse.BT_DEVICE_CONNECTED);
        }


    }

    @Override
    public final void d() {

        DebugLog.trace(getClass(),"onBTDisconnected()");
        LogWriter.logDebug(BbposEmvHandler.class.getSimpleName(),"onBTDisconnected: ");

        if(callback != null){
            callback.onResponse(CardType.DeviceResponse.BT_DEVICE_DISCONNECTED);
        }
    }

    @Override
    public final void k() {

        Log.e("EMV", "onReturnReadGprsSettingsResult");

    }

    @Override
    public final void l() {

        Log.e("EMV", "onReturnReadWiFiSettingsResult");
    }

    @Override
    public final void a(a_2.d checkCardMode) {

        LogWriter.logDebug(BbposEmvHandler.class.getSimpleName(),"onWaitingForCard: CheckCardMode"+checkCardMode.name());
        DebugLog.trace(getClass(),"onWaitingForCard()="+checkCardMode.name());
        // Any mode outside the three cases below keeps this SWIPE default, and a prompt is sent in
        // every case.
        CardType.DeviceResponse response = CardType.DeviceResponse.SWIPE;

        switch (checkCardMode){
            case SWIPE:
                response = CardType.DeviceResponse.SWIPE;
                break;
            case INSERT:
                response = CardType.DeviceResponse.INSERT;
                break;
            case SWIPE_OR_INSERT:
                response = CardType.DeviceResponse.SWIPE_INSERT;
                break;
        }

        if(callback != null){
            callback.onResponse(response);
        }

    }

    /**
     * A swipe is parsed into CardData, and tryCount decides whether a chip card's swipe is refused
     * or accepted as fallback. The shared TransactionSettings.cardType is written only when a
     * callback is set, just before the callback fires.
     */
    @Override
    public final void a(a_2.e checkCardResult, Hashtable<String, String> decodeData) {
        DebugLog.trace(getClass(),"onReturnCheckCardResult()="+checkCardResult.name());
        LogWriter.logDebug(BbposEmvHandler.class.getSimpleName(),"onReturnCheckCardResult: "+checkCardResult.name());

        switch(checkCardResult){
            case NO_CARD:
                if(callback != null){
                    callback.onResponse(CardType.DeviceResponse.NO_CARD);
                }
                break;
            case BAD_SWIPE:
                if(callback != null) {
                    // The first bad swipe with no earlier failure asks for another swipe. After
                    // any failed read, a bad swipe switches the card kind to manual fallback
                    // entry.
                    if (tryCount == 0) {
                        callback.onResponse(CardType.DeviceResponse.BAD_SWIPE);
                    } else {
                        TransactionSettings.cardType = CardType.CardKind.FallbackManuallyEntered;
                        callback.onResponse(CardType.DeviceResponse.KEY_FALL_BACK);
                    }
                }
                break;
            case MSR:
                // Built before the callback check, so decodeData is parsed even when nothing is
                // listening.
                CardData cardData = new CardData(decodeData);

                if(callback != null){
                    // With no failed tries, a chip card's swipe is refused and insertion is
                    // requested. After a failure, the swipe is accepted either as a plain swipe or
                    // as fallback.
                    if(TransactionUtils.isChipServiceCode(cardData.serviceCode)) {
                        if (tryCount == 0) {
                            callback.onResponse(CardType.DeviceResponse.USE_ICC);

                        } else {
                            // A pending no-application result together with one of the two prefix
                            // checks on the masked PAN lets the swipe through as an ordinary swipe
                            // and clears the flag. Every other case is labelled fallback swiped.
                            if((fallbackPending)&&(TransactionUtils.isDiscoverPrefix(cardData.maskedPan)||(
                                    TransactionUtils.isVisaPrefix(cardData.maskedPan)))) {
                                TransactionSettings.cardType = CardType.CardKind.Swiped;
                                callback.onResponse(CardType.DeviceResponse.MSR, cardData);
                                fallbackPending=false;

                            } else{
                                TransactionSettings.cardType = CardType.CardKind.FallbackSwiped;
                                callback.onResponse(CardType.DeviceResponse.EMV_FALLBACK,cardData);

                            }
                        }
                        // An accepted chip-card swipe restarts the count; on the USE_ICC path the
                        // count was already zero.
                        tryCount=0;

                    }
                    else{
                        callback.onResponse(CardType.DeviceResponse.MSR, cardData);
                        tryCount = 0;
                        TransactionSettings.cardType = CardType.CardKind.Swiped;
                    }
                }
                break;
            case MAG_HEAD_FAIL:
            case NOT_ICC:
                // Follows the same counting rule as handleReadFailure: the third failure since the
                // count was last reset reports MAX_TRIES_REACHED.
                tryCount++;
                if(callback != null && tryCount == 3){
                    callback.onResponse(CardType.DeviceResponse.MAX_TRIES_REACHED);
                }
                else{
                    if(callback!=null){
                        callback.onResponse(CardType.DeviceResponse.COULDNT_READ_CARD);
                    }
                }
                break;
            // This only reports that a chip is present; the EMV transaction itself is started by a
            // separate startEmvTransaction call.
            case INSERTED_CARD:
                if(callback != null){
                    TransactionSettings.cardType = CardType.CardKind.ChipReader;
                    callback.onResponse(CardType.DeviceResponse.EMV);
                }
                break;
            default:
                if(callback != null){
                    callback.onResponse(CardType.DeviceResponse.DEVICE_FAILURE);
                }

        }
    }

    /**
     * The phone, PIN, print, device-info, scan and terminal-setting events through a(y, String)
     * only log, and their arguments are unused.
     */
    @Override
    public final void a(a_2.t phoneEvent, String s) {

        Log.e("EMV", "onReturnPhoneNumber");
    }

    @Override
    public final void D() {

    }

    @Override
    public final void E() {

    }

    @Override
    public final void F() {

    }

    @Override
    public final void a(a_2.u pinEntryResult, Hashtable<String, String> hashtable) {

        Log.e("EMV", "onReturnPinEntryResult");
    }

    @Override
    public final void a(a_2.v pinRequest) {
        Log.e("EMV", "onRequestPinEntry");
    }

    @Override
    public final void a(int i, boolean b) {

        Log.e("EMV", "onRequestPrintData");
    }

    @Override
    public final void a(a_2.w printResult) {

        Log.e("EMV", "onReturnPrintResult");
    }

    @Override
    public final void a(Hashtable<String, String> hashtable) {

        Log.e("EMV", "onReturnDeviceInfo");
    }

    @Override
    public final void a(List<BluetoothDevice> list) {

        Log.e("EMV", "onBTReturnScanResults");
    }

    @Override
    public final void c() {

        Log.e("EMV", "onBTScanStopped");
    }

    @Override
    public final void b() {

        Log.e("EMV", "onBTScanTimeout");
    }

    @Override
    public final void a(a_2.y terminalSetting) {

        Log.e("EMV", "onReturnUpdateTerminalSettingResult");
    }

    @Override
    public final void a(a_2.y terminalSetting, String s) {

        Log.e("EMV", "onReturnReadTerminalSettingResult");

    }

    /**
     * Stores the TLV for the final-result handler. b(String) writes the same field, so whichever
     * arrives last is decoded.
     */
    @Override
    public final void a(String tlv) {
        // batch data of EMV transaction.
        Log.e("EMV", "onReturnBatchData=" + tlv);
        batchData = tlv;
    }

    /**
     * fallbackPending is cleared first, so only a NO_EMV_APPS result in this same call can leave
     * it set. onlineStarted chooses between the pre-online and post-online handling, and batchData
     * from earlier events supplies the EmvCardData.
     */
    @Override
    public final void a(a_2.z transactionResult) {
        LogWriter.logDebug(BbposEmvHandler.class.getSimpleName(),"transactionResult: "+transactionResult.name());
        DebugLog.trace(getClass(),"onReturnTransactionResult()="+transactionResult.name());
        fallbackPending = false;

        switch (transactionResult) {
            case APPROVED:
                // An approval without a prior online request sends nothing. An approval after the
                // online request sends EMV_FINISH with the decoded batch data.
                if (onlineStarted) {
                    // Read the transaction data.
                    Hashtable<String, String> valueTlvTable = a_2.l(batchData);

                    if(callback != null){
                        EmvCardData emvCardData = new EmvCardData(valueTlvTable);
                        callback.onResponse(CardType.DeviceResponse.EMV_FINISH,emvCardData);
                    }

                }
                break;
            case TERMINATED:

                // Before the online request, a termination counts as a failed read toward the
                // three-try limit.
                if(!onlineStarted){
                    handleReadFailure();
                }else{
                    notifyDeclinedByCard();
                }
                break;
            case DECLINED:
                if(!onlineStarted) {
                    Hashtable<String, String> valueTlvTable = a_2.l(batchData);

                    if (callback != null) {
                        EmvCardData emvCardData = new EmvCardData(valueTlvTable);
                        // The pre-online decline reuses the EMV response that the online request
                        // also sends, adding the tag 8A value; Hashtable.get leaves the field null
                        // when the tag is absent.
                        emvCardData.authorizationResponseCode = valueTlvTable.get("8A");
                        callback.onResponse(CardType.DeviceResponse.EMV,emvCardData);
                    }
                }else{
                    notifyDeclinedByCard();
                }
                break;
            case TIMEOUT:
                if(callback!= null) {
                    // Every transaction timeout is reported as an application-selection timeout.
                    callback.onResponse(CardType.DeviceResponse.APP_SELECTION_TIMEOUT);
                }

                break;
            case DEVICE_ERROR:
                if(callback!= null) {
                    callback.onResponse(CardType.DeviceResponse.DEVICE_INIT_ERROR);
                }

                break;
            case ICC_CARD_REMOVED:
                if(!onlineStarted){
                    if(callback != null){
                        callback.onResponse(CardType.DeviceResponse.CARD_REMOVED);
                    }
                }else{
                    notifyDeclinedByCard();
                }

                break;
            case NO_EMV_APPS:
                // check if we have DF name.
                Hashtable<String, String> valueTlvTable = a_2.l(batchData);
                // With tag 84 present, no fallback swipe is allowed. Without it, the next
                // chip-card swipe in the MSR branch may pass as a plain swipe.
                if (valueTlvTable.containsKey("84")) {
                    // We have DF name but no matching AID.
                    fallbackPending = false;
                }
                else {
                    // Do fall back to MSR, No DF name.
                    LogWriter.logDebug(BbposEmvHandler.class.getSimpleName(),"No Dedicated File - Unknown AID");
                    fallbackPending = true;
                }
                // Both branches count as a failed read, so the callback receives COULDNT_READ_CARD
                // or MAX_TRIES_REACHED rather than a fallback prompt.
                handleReadFailure();
                break;
            case NOT_ICC:
                handleReadFailure();
                break;
            case CARD_BLOCKED:
                if(callback != null){
                    callback.onResponse(CardType.DeviceResponse.CARD_BLOCKED);
                }
                break;
            default:
                if(callback != null){
                    callback.onResponse(CardType.DeviceResponse.DEVICE_FAILURE);
                }

        }
    }

    @Override
    public final void b(String tlv) {
        // reversal data of EMV transaction.
        Log.e("EMV", "onReturnReversalData");
        // Overwrites the batch TLV, so reversal data that arrives after batch data is what the
        // final result decodes.
        batchData = tlv;
    }


    @Override
    public final void a(boolean b, String s) {

        Log.e("EMV", "onReturnEmvCardDataResult");

    }

    @Override
    public final void b(boolean b, String s) {

        Log.e("EMV", "onReturnEmvCardNumber");
    }

    @Override
    public final void a(ArrayList<String> loadedAIDs) {
        LogWriter.logDebug(BbposEmvHandler.class.getSimpleName(),"onRequestSelectApplication");

        // Each offered application is logged, and the same list is passed unchanged to
        // onApplicationList.
        Log.e("EMV", "onRequestSelectApplication: List size"+loadedAIDs.size());
        for(int i=0;i<loadedAIDs.size();i++)
        {
            Log.e("EMV", "onRequestSelectApplication: Applications "+loadedAIDs.get(i));

        }
        if (callback != null) {
            callback.onApplicationList(loadedAIDs);
        }
    }

    /**
     * Resets onlineStarted, so this transaction's results are handled as pre-online until the
     * online request arrives. The terminal time is the current time in the default time zone,
     * formatted as twelve digits. The timeouts are fixed string constants, and the finished table
     * goes to a_2.i.
     */
    @Override
    public final void startEmvTransaction(CardReadInfo cardReadInfo) {
        // Prepare transaction parameters
        LogWriter.logDebug(BbposEmvHandler.class.getSimpleName(),"startEmv: deviceParameters.cardReadMode: "+cardReadInfo.entryMode.name());
        Hashtable<String, Object> transactionParameters = new Hashtable<>();
        onlineStarted = false;

        SimpleDateFormat formatter = new SimpleDateFormat(EmvParameterKeys.dateTimeFormat);
        String terminalTime = formatter.format(Calendar.getInstance().getTime());
        transactionParameters.put(EmvParameterKeys.terminalTimeKey, terminalTime);
        transactionParameters.put(EmvParameterKeys.checkCardTimeoutKey, EmvParameterKeys.checkCardTimeoutValue);
        transactionParameters.put(EmvParameterKeys.finalConfirmTimeoutKey, EmvParameterKeys.finalConfirmTimeoutValue);
        transactionParameters.put(EmvParameterKeys.onlineProcessTimeoutKey, EmvParameterKeys.onlineProcessTimeoutValue);
        transactionParameters.put(EmvParameterKeys.selectApplicationTimeoutKey, EmvParameterKeys.selectApplicationTimeoutValue);

        // A blank cashback is sent as the string 0, so the key is always present.
        if (!TransactionUtils.isBlank(cardReadInfo.cashbackAmount)) {
            transactionParameters.put(EmvParameterKeys.cashbackAmountKey, cardReadInfo.cashbackAmount); //cashback
        }
        else {
            transactionParameters.put(EmvParameterKeys.cashbackAmountKey, "0");
        }
        // The amount comes from cardReadInfo.amount, which is also passed to resolveKind.
        transactionParameters.put(EmvParameterKeys.amountKey, cardReadInfo.amount);
        transactionParameters.put(EmvParameterKeys.checkCardModeKey, TransactionMapper.resolveEntryMode(cardReadInfo.entryMode));
        transactionParameters.put(EmvParameterKeys.transactionTypeKey, TransactionMapper.resolveKind(cardReadInfo.transactionType, cardReadInfo.amount));

        String currencyCode = EmvParameterKeys.defaultCurrencyCode;
        if (cardReadInfo.currencyCode != 0) {
            currencyCode = EmvParameterKeys.defaultCurrencyCode;
        }
        transactionParameters.put(EmvParameterKeys.currencyCodeKey, currencyCode);
        a_2.k[] currencyCharacters = {a_2.k.U, a_2.k.S, a_2.k.D};
        if (cardReadInfo.currencyCode != 0) {
            currencyCharacters = new a_2.k[]{a_2.k.U, a_2.k.S, a_2.k.D};
        }
        transactionParameters.put(EmvParameterKeys.currencyCharactersKey, currencyCharacters);

        // Start transaction
        a_2.i(transactionParameters);
    }
    @Override
    public final void c(boolean b) {

        Log.e("EMV", "onReturnEnableInputAmountResult");
    }

    @Override
    public final void startCheckCard(CardReadInfo cardReadInfo) {
        // Prepare interaction parameters
        LogWriter.logDebug(BbposEmvHandler.class.getSimpleName(),"startInteraction: deviceParameters.cardReadMode: "+cardReadInfo.entryMode.name());
        Hashtable<String, Object> interactionParameters = new Hashtable<>();
        // Uses the same resolveEntryMode mapping as startEmvTransaction, so the card check and the
        // transaction agree on the entry mode.
        interactionParameters.put(EmvParameterKeys.checkCardModeKey, TransactionMapper.resolveEntryMode(cardReadInfo.entryMode));

        // Unlike startEmvTransaction, this goes through the instance bbposR, which only the context
        // constructor sets.
        bbposR.h(interactionParameters);
    }

    /**
     * The events from here through r() only log, except the cancel result in a(boolean).
     */
    @Override
    public final void b(boolean b) {

        Log.e("EMV", "onReturnAmountConfirmResult");
    }

    @Override
    public final void b(Hashtable<String, String> hashtable) {

        Log.e("EMV", "onReturnAmount");
    }

    @Override
    public final void w() {

        Log.e("EMV", "onRequestSetAmount");
    }

    @Override
    public final void x() {

        Log.e("EMV", "onRequestTerminalTime");
    }

    @Override
    public final void b(boolean b, Hashtable<String, String> hashtable) {

        Log.e("EMV", "onReturnEncryptDataResult");
    }

    @Override
    public final void a(boolean b, Hashtable<String, String> hashtable) {
        Log.e("EMV", "onReturnEncryptPinResult");
    }

    @Override
    public final void s() {

        Log.e("EMV", "onReturnInjectSessionKeyResult");
    }

    @Override
    public final void t() {

        Log.e("EMV", "onReturnPowerOnIccResult");
    }

    @Override
    public final void u() {

        Log.e("EMV", "onReturnPowerOffIccResult");
    }

    @Override
    public final void v() {

        Log.e("EMV", "onReturnApduResult");
    }

    @Override
    public final void m() {

        Log.e("EMV", "onReturnCAPKList");
    }

    @Override
    public final void n() {

        Log.e("EMV", "onReturnCAPKDetail");
    }

    @Override
    public final void o() {

        Log.e("EMV", "onReturnCAPKLocation");
    }

    @Override
    public final void p() {

        Log.e("EMV", "onReturnUpdateCAPKResult");
    }

    @Override
    public final void q() {

        Log.e("EMV", "onReturnEmvReportList");
    }

    /**
     * The boolean is not read: CHECK_CARD_CANCELLED is sent whether or not the cancel succeeded.
     */
    @Override
    public final void a(boolean b) {
        LogWriter.logDebug(BbposEmvHandler.class.getSimpleName(),"Cancel check card result.");
        Log.e("EMV", "onReturnCancelCheckCardResult");

        if(callback != null){
            callback.onResponse(CardType.DeviceResponse.CHECK_CARD_CANCELLED);
        }
    }

    @Override
    public final void r() {

        Log.e("EMV", "onReturnEmvReport");
    }

    /**
     * Display requests are logged and not shown to the user here.
     */
    @Override
    public final void a(a_2.l displayText) {
        Log.e("EMV", "onRequestDisplayText: "+displayText.name());
    }

    @Override
    public final void y() {

        Log.e("EMV", "onRequestDisplayAsterisk");
    }

    @Override
    public final void z() {

        Log.e("EMV", "onRequestClearDisplay");
    }

    @Override
    public final void a(a_2.r errorCode, String s) {
        LogWriter.logDebug(BbposEmvHandler.class.getSimpleName(),"onError: "+errorCode.name());
        DebugLog.trace(getClass(),"onError()="+errorCode.name());

        // The four listed codes are all reported as a connection timeout, and every other code
        // becomes DEVICE_FAILURE. The string argument is not used.
        switch (errorCode){
            case FAIL_TO_START_BT:
            case TIMEOUT:
            case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE:
            case DEVICE_BUSY:
                if(callback != null){
                    callback.onResponse(CardType.DeviceResponse.BT_CONNECTION_TIMEOUT);
                }
                break;
            default:
                if(callback != null){
                    callback.onResponse(CardType.DeviceResponse.DEVICE_FAILURE);
                }
        }



    }

    @Override
    public final void sendOnlineResult(String authResponseCode, String issuerAuthData, String issuerScript1, String issuerScript2) {
        // Send the command to ICC to finish the transaction
        Hashtable<String, String> onlineResult = new Hashtable<>();
        // Only the response code goes through stringToHex; the issuer data and scripts go in as
        // given. A null argument leaves its tag out of the table, and the table passes through
        // a_2.k with that result handed to the one-argument a_2.k.
        if (authResponseCode != null) {
            String hexValue = TransactionUtils.stringToHex(authResponseCode);
            onlineResult.put(EmvParameterKeys.authResponseCodeTag, hexValue);
        }

        if (issuerAuthData != null) {
            onlineResult.put(EmvParameterKeys.issuerAuthDataTag, issuerAuthData);
        }
        if (issuerScript1 != null) {
            onlineResult.put(EmvParameterKeys.issuerScriptTag1, issuerScript1);
        }
        if (issuerScript2 != null) {
            onlineResult.put(EmvParameterKeys.issuerScriptTag2, issuerScript2);
        }

        a_2.k(a_2.k(onlineResult));
    }
    @Override
    public final void c(String tlv) {
        // Set before anything else, so the later final result is handled as post-online even when
        // no callback is set. The TLV here is decoded directly and not stored in batchData.
        onlineStarted = true;
        Log.e("EMV", "onRequestOnlineProcess=" + tlv);

        Hashtable<String ,String > valueTlvTable = a_2.l(tlv);
        if(callback!=null){
            EmvCardData emvCardData = new EmvCardData(valueTlvTable);
            callback.onResponse(CardType.DeviceResponse.EMV,emvCardData);
        }

    }

    @Override
    public final void d(boolean b) {

        Log.e("EMV", "onReturnDisableInputAmountResult");

    }

}
