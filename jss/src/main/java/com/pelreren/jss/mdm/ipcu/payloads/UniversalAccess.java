/*
 * Models accessibility settings as a configuration-profile payload of 23 fields: 16 booleans, 6
 * ints and one double. Both constructors call setDefaults so the non-zero starting values are set
 * before any setter runs. appendXML writes every field under its own key in declaration order, and
 * fromXML fills the fields through the inherited Payload.fromXML with this object as the target.
 * Two setters reshape their input: the double contrast setter truncates to int and the double
 * delay setter rounds to two decimal places.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UniversalAccess extends Payload {

    /**
     * Payload type identifier passed to the base constructor; as a public static constant it can
     * be read without an instance.
     */
    public static final String PayloadType = "com.apple.universalaccess";

    /**
     * The XML keys in appendXML are separate string literals that match these names, so renaming a
     * field does not change the key written. Fields not set in setDefaults start at false or 0.
     */
    private boolean closeViewScrollWheelToggle;
    private boolean closeViewHotkeysEnabled;
    private int closeViewNearPoint;
    private int closeViewFarPoint;
    private boolean closeViewShowPreview;
    private boolean closeViewSmoothImages;
    private boolean whiteOnBlack;
    private boolean grayscale;
    private int contrast;
    private int mouseDriverCursorSize;
    private boolean voiceOverOnOffKey;
    private boolean flashScreen;
    private boolean stereoAsMono;
    private boolean stickyKey;
    private boolean stickyKeyBeepOnModifier;
    private boolean stickyKeyShowWindow;
    private boolean slowKey;
    private boolean slowKeyBeepOn;
    private int slowKeyDelay;
    private boolean mouseDriver;
    /**
     * The only floating-point setting; the double setter keeps two decimals, while the int
     * overload stores whole numbers exactly.
     */
    private double mouseDriverInitialDelay;
    private int mouseDriverMaxSpeed;
    private boolean mouseDriverIgnoreTrackpad;


    public UniversalAccess() {
        super(PayloadType, "Accessibility", "");
        this.setDefaults();
    }

    public UniversalAccess(String description) {
        super(PayloadType, "Accessibility", description);
        this.setDefaults();
    }

    /**
     * Net starting values are closeViewNearPoint 10, closeViewFarPoint 1, mouseDriverInitialDelay
     * 1.0 and mouseDriverMaxSpeed 1; every other field keeps false or 0. Since the method is
     * public, calling it later resets only these four fields and leaves the rest as they were.
     */
    public void setDefaults() {
        PayloadTypes.initializeStrings(this);
        this.closeViewNearPoint = 1;
        this.closeViewFarPoint = 1;
        this.mouseDriverInitialDelay = 1.0;
        this.mouseDriverMaxSpeed = 1;
        this.closeViewNearPoint = 10;
    }

    /**
     * Base-class content goes into parent first, then all 23 fields follow in declaration order,
     * each call passing the same trailing false argument, unlike TimeMachine, which uses the
     * appendValue overload without it.
     */
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) throws ConfigurationProfileException {
        super.appendXMLParent(doc, parent);
        XMLFormatUtility.appendValue(this.closeViewScrollWheelToggle, "closeViewScrollWheelToggle", doc, parent,false);
        XMLFormatUtility.appendValue(this.closeViewHotkeysEnabled, "closeViewHotkeysEnabled", doc, parent,false);
        XMLFormatUtility.appendValue(this.closeViewNearPoint, "closeViewNearPoint", doc, parent,false);
        XMLFormatUtility.appendValue(this.closeViewFarPoint, "closeViewFarPoint", doc, parent,false);
        XMLFormatUtility.appendValue(this.closeViewShowPreview, "closeViewShowPreview", doc, parent,false);
        XMLFormatUtility.appendValue(this.closeViewSmoothImages, "closeViewSmoothImages", doc, parent,false);
        XMLFormatUtility.appendValue(this.whiteOnBlack, "whiteOnBlack", doc, parent,false);
        XMLFormatUtility.appendValue(this.grayscale, "grayscale", doc, parent,false);
        XMLFormatUtility.appendValue(this.contrast, "contrast", doc, parent,false);
        XMLFormatUtility.appendValue(this.mouseDriverCursorSize, "mouseDriverCursorSize", doc, parent,false);
        XMLFormatUtility.appendValue(this.voiceOverOnOffKey, "voiceOverOnOffKey", doc, parent,false);
        XMLFormatUtility.appendValue(this.flashScreen, "flashScreen", doc, parent,false);
        XMLFormatUtility.appendValue(this.stereoAsMono, "stereoAsMono", doc, parent,false);
        XMLFormatUtility.appendValue(this.stickyKey, "stickyKey", doc, parent,false);
        XMLFormatUtility.appendValue(this.stickyKeyBeepOnModifier, "stickyKeyBeepOnModifier", doc, parent,false);
        XMLFormatUtility.appendValue(this.stickyKeyShowWindow, "stickyKeyShowWindow", doc, parent,false);
        XMLFormatUtility.appendValue(this.slowKey, "slowKey", doc, parent,false);
        XMLFormatUtility.appendValue(this.slowKeyBeepOn, "slowKeyBeepOn", doc, parent,false);
        XMLFormatUtility.appendValue(this.slowKeyDelay, "slowKeyDelay", doc, parent,false);
        XMLFormatUtility.appendValue(this.mouseDriver, "mouseDriver", doc, parent,false);
        XMLFormatUtility.appendValue(this.mouseDriverInitialDelay, "mouseDriverInitialDelay", doc, parent,false);
        XMLFormatUtility.appendValue(this.mouseDriverMaxSpeed, "mouseDriverMaxSpeed", doc, parent,false);
        XMLFormatUtility.appendValue(this.mouseDriverIgnoreTrackpad, "mouseDriverIgnoreTrackpad", doc, parent,false);
    }

    /**
     * Delegates to Payload.fromXML with this as the target; any mapping from XML keys to these
     * fields is done by the base class, not here.
     */
    public void fromXML(Node parent) {
        super.fromXML(parent, this);
    }

    /**
     * Returns false, the same answer TimeMachine gives, so this payload type reports that it does
     * not allow multiple instances.
     */
    @Override
    public boolean isAllowMultiplePayloads() {
        return false;
    }

    public boolean isCloseViewScrollWheelToggle() {
        return closeViewScrollWheelToggle;
    }

    public void setCloseViewScrollWheelToggle(boolean closeViewScrollWheelToggle) {
        this.closeViewScrollWheelToggle = closeViewScrollWheelToggle;
    }

    public boolean isCloseViewHotkeysEnabled() {
        return closeViewHotkeysEnabled;
    }

    public void setCloseViewHotkeysEnabled(boolean closeViewHotkeysEnabled) {
        this.closeViewHotkeysEnabled = closeViewHotkeysEnabled;
    }

    public int getCloseViewNearPoint() {
        return this.closeViewNearPoint;
    }

    public void setCloseViewNearPoint(int closeViewNearPoint) {
        this.closeViewNearPoint = closeViewNearPoint;
    }

    public int getCloseViewFarPoint() {
        return closeViewFarPoint;
    }

    public void setCloseViewFarPoint(int closeViewFarPoint) {
        this.closeViewFarPoint = closeViewFarPoint;
    }

    public boolean isCloseViewShowPreview() {
        return closeViewShowPreview;
    }

    public void setCloseViewShowPreview(boolean closeViewShowPreview) {
        this.closeViewShowPreview = closeViewShowPreview;
    }

    public boolean isCloseViewSmoothImages() {
        return closeViewSmoothImages;
    }

    public void setCloseViewSmoothImages(boolean closeViewSmoothImages) {
        this.closeViewSmoothImages = closeViewSmoothImages;
    }

    public boolean isWhiteOnBlack() {
        return whiteOnBlack;
    }

    public void setWhiteOnBlack(boolean whiteOnBlack) {
        this.whiteOnBlack = whiteOnBlack;
    }

    public boolean isGrayscale() {
        return grayscale;
    }

    public void setGrayscale(boolean grayscale) {
        this.grayscale = grayscale;
    }

    public int getContrast() {
        return contrast;
    }

    /**
     * The cast truncates toward zero: 2.9 becomes 2 and -0.7 becomes 0. A call with an int
     * argument resolves to the int overload below instead, and getContrast returns the stored int.
     */
    public void setContrast(double contrast) {
        this.contrast = (int) contrast;
    }

    public void setContrast(int contrast) { this.contrast = contrast; }

    public int getMouseDriverCursorSize() {
        return mouseDriverCursorSize;
    }

    public void setMouseDriverCursorSize(int mouseDriverCursorSize) {
        this.mouseDriverCursorSize = mouseDriverCursorSize;
    }

    public boolean isVoiceOverOnOffKey() {
        return voiceOverOnOffKey;
    }

    public void setVoiceOverOnOffKey(boolean voiceOverOnOffKey) {
        this.voiceOverOnOffKey = voiceOverOnOffKey;
    }

    public boolean isFlashScreen() {
        return flashScreen;
    }

    public void setFlashScreen(boolean flashScreen) {
        this.flashScreen = flashScreen;
    }

    public boolean isStereoAsMono() {
        return stereoAsMono;
    }

    public void setStereoAsMono(boolean stereoAsMono) {
        this.stereoAsMono = stereoAsMono;
    }

    public boolean isStickyKey() {
        return stickyKey;
    }

    public void setStickyKey(boolean stickyKey) {
        this.stickyKey = stickyKey;
    }

    public boolean isStickyKeyBeepOnModifier() {
        return stickyKeyBeepOnModifier;
    }

    public void setStickyKeyBeepOnModifier(boolean stickyKeyBeepOnModifier) {
        this.stickyKeyBeepOnModifier = stickyKeyBeepOnModifier;
    }

    public boolean isStickyKeyShowWindow() {
        return stickyKeyShowWindow;
    }

    public void setStickyKeyShowWindow(boolean stickyKeyShowWindow) {
        this.stickyKeyShowWindow = stickyKeyShowWindow;
    }

    public boolean isSlowKey() {
        return slowKey;
    }

    public void setSlowKey(boolean slowKey) {
        this.slowKey = slowKey;
    }

    public boolean isSlowKeyBeepOn() {
        return slowKeyBeepOn;
    }

    public void setSlowKeyBeepOn(boolean slowKeyBeepOn) {
        this.slowKeyBeepOn = slowKeyBeepOn;
    }

    public int getSlowKeyDelay() {
        return slowKeyDelay;
    }

    public void setSlowKeyDelay(int slowKeyDelay) {
        this.slowKeyDelay = slowKeyDelay;
    }

    public boolean isMouseDriver() {
        return mouseDriver;
    }

    public void setMouseDriver(boolean mouseDriver) {
        this.mouseDriver = mouseDriver;
    }

    public double getMouseDriverInitialDelay() {
        return mouseDriverInitialDelay;
    }

    /**
     * Math.round returns a long, and dividing by 100.0 turns it back into a double: 0.456 times
     * 100 is 45.6, which rounds to 46, giving 0.46.
     */
    public void setMouseDriverInitialDelay(double mouseDriverInitialDelay) {
        // keep two decimal places
        this.mouseDriverInitialDelay = (Math.round(mouseDriverInitialDelay * 100.0) / 100.0);
    }

    /**
     * The int is widened to double without rounding, so 3 is stored as 3.0; a call with an int
     * argument resolves here rather than to the double setter above.
     */
    public void setMouseDriverInitialDelay(int mouseDriverInitialDelay) {
        this.mouseDriverInitialDelay = mouseDriverInitialDelay;
    }

    public int getMouseDriverMaxSpeed() {
        return mouseDriverMaxSpeed;
    }

    public void setMouseDriverMaxSpeed(int mouseDriverMaxSpeed) {
        this.mouseDriverMaxSpeed = mouseDriverMaxSpeed;
    }

    public boolean isMouseDriverIgnoreTrackpad() {
        return mouseDriverIgnoreTrackpad;
    }

    public void setMouseDriverIgnoreTrackpad(boolean mouseDriverIgnoreTrackpad) {
        this.mouseDriverIgnoreTrackpad = mouseDriverIgnoreTrackpad;
    }
}
