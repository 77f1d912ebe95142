/*
 * Immutable value holding one snapshot of the session state, which other handlers read: routerHid
 * for the router page, lastLabel, lastPrice and lastHours for re-buying, and deviceId for copying.
 * equals compares all 22 fields, using null-safe equality for the strings and the Long and
 * Double.compare for the doubles. hashCode folds the same fields in the same order with multiplier
 * 31, and toString prints them all. No argument is checked; values are stored as given.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class CloudState {
    public final String address;
    public final String dns;
    public final String deviceId;
    public final String endpoint;
    /**
     * Boxed so it can be absent; equals and hashCode both handle null, and a null value hashes as
     * 0.
     */
    public final Long endsAt;
    public final boolean garden;
    public final String label;
    public final String lastLabel;
    /**
     * The buy button reuses lastHours and lastPrice only when both are above 0.0 and lastLabel is
     * non-null.
     */
    public final double lastHours;
    public final double lastPrice;
    public final String lastRouter;
    public final String lastRouterHid;
    public final int minutesLeft;
    public final String portal;
    public final int port;
    public final String router;
    /**
     * May be null; it is passed straight to openRouter by the action button.
     */
    public final String routerHid;
    public final String serverKey;
    public final String staffOwner;
    public final double speed;
    public final double staffSpeed;
    public final int totalMinutes;

    /**
     * The argument order differs from the field declaration order, but it matches the order used
     * by equals, hashCode and toString.
     */
    public CloudState(String address, String dns, String serverKey, String endpoint, int port, boolean garden, String portal, Long endsAt, int minutesLeft, int totalMinutes, String label, double speed, String router, String routerHid, String lastRouterHid, String lastRouter, String lastLabel, double lastPrice, double lastHours, String deviceId, String staffOwner, double staffSpeed) {
        this.address = address;
        this.dns = dns;
        this.serverKey = serverKey;
        this.endpoint = endpoint;
        this.port = port;
        this.garden = garden;
        this.portal = portal;
        this.endsAt = endsAt;
        this.minutesLeft = minutesLeft;
        this.totalMinutes = totalMinutes;
        this.label = label;
        this.speed = speed;
        this.router = router;
        this.routerHid = routerHid;
        this.lastRouterHid = lastRouterHid;
        this.lastRouter = lastRouter;
        this.lastLabel = lastLabel;
        this.lastPrice = lastPrice;
        this.lastHours = lastHours;
        this.deviceId = deviceId;
        this.staffOwner = staffOwner;
        this.staffSpeed = staffSpeed;
    }

    @Override
    public final boolean equals(Object other) {
        // Identity shortcut before the field-by-field comparison.
        if (this == other) {
            return true;
        }
        if (!(other instanceof CloudState)) {
            return false;
        }
        CloudState cloudState = (CloudState) other;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==,
        // which keeps equals consistent with Double.hashCode.
        if (!Intrinsics.areEqual(this.address, cloudState.address) || !Intrinsics.areEqual(this.dns, cloudState.dns) || !Intrinsics.areEqual(this.serverKey, cloudState.serverKey) || !Intrinsics.areEqual(this.endpoint, cloudState.endpoint) || this.port != cloudState.port || this.garden != cloudState.garden || !Intrinsics.areEqual(this.portal, cloudState.portal) || !Intrinsics.areEqual(this.endsAt, cloudState.endsAt) || this.minutesLeft != cloudState.minutesLeft || this.totalMinutes != cloudState.totalMinutes || !Intrinsics.areEqual(this.label, cloudState.label) || Double.compare(this.speed, cloudState.speed) != 0 || !Intrinsics.areEqual(this.router, cloudState.router) || !Intrinsics.areEqual(this.routerHid, cloudState.routerHid) || !Intrinsics.areEqual(this.lastRouterHid, cloudState.lastRouterHid) || !Intrinsics.areEqual(this.lastRouter, cloudState.lastRouter) || !Intrinsics.areEqual(this.lastLabel, cloudState.lastLabel) || Double.compare(this.lastPrice, cloudState.lastPrice) != 0 || Double.compare(this.lastHours, cloudState.lastHours) != 0 || !Intrinsics.areEqual(this.deviceId, cloudState.deviceId) || !Intrinsics.areEqual(this.staffOwner, cloudState.staffOwner)) {
            return false;
        }
        return Double.compare(this.staffSpeed, cloudState.staffSpeed) == 0;
    }

    @Override
    public final int hashCode() {
        // hashCode is called directly on address, dns, serverKey, endpoint, portal, label, router
        // and deviceId, so hashing needs them non-null. The other nullable fields hash as 0.
        int result = this.address.hashCode() * 31;
        result = (result + this.dns.hashCode()) * 31;
        result = (result + this.serverKey.hashCode()) * 31;
        result = (result + this.endpoint.hashCode()) * 31;
        result = (result + Integer.hashCode(this.port)) * 31;
        result = (result + Boolean.hashCode(this.garden)) * 31;
        result = (result + this.portal.hashCode()) * 31;
        Long l = this.endsAt;
        result = (result + (l == null ? 0 : l.hashCode())) * 31;
        result = (result + Integer.hashCode(this.minutesLeft)) * 31;
        result = (result + Integer.hashCode(this.totalMinutes)) * 31;
        result = (result + this.label.hashCode()) * 31;
        result = (result + Double.hashCode(this.speed)) * 31;
        result = (result + this.router.hashCode()) * 31;
        result = (result + (this.routerHid == null ? 0 : this.routerHid.hashCode())) * 31;
        result = (result + (this.lastRouterHid == null ? 0 : this.lastRouterHid.hashCode())) * 31;
        result = (result + (this.lastRouter == null ? 0 : this.lastRouter.hashCode())) * 31;
        result = (result + (this.lastLabel == null ? 0 : this.lastLabel.hashCode())) * 31;
        result = (result + Double.hashCode(this.lastPrice)) * 31;
        result = (result + Double.hashCode(this.lastHours)) * 31;
        result = (result + this.deviceId.hashCode()) * 31;
        String str = this.staffOwner;
        result = (result + (str != null ? str.hashCode() : 0)) * 31;
        // The last field is added without a trailing multiply, completing the usual polynomial
        // over all 22 fields.
        return result + Double.hashCode(this.staffSpeed);
    }

    @Override
    public final String toString() {
        // Lists every field in constructor order.
        return "CloudState(address=" + this.address + ", dns=" + this.dns + ", serverKey=" + this.serverKey + ", endpoint=" + this.endpoint + ", port=" + this.port + ", garden=" + this.garden + ", portal=" + this.portal + ", endsAt=" + this.endsAt + ", minutesLeft=" + this.minutesLeft + ", totalMinutes=" + this.totalMinutes + ", label=" + this.label + ", speed=" + this.speed + ", router=" + this.router + ", routerHid=" + this.routerHid + ", lastRouterHid=" + this.lastRouterHid + ", lastRouter=" + this.lastRouter + ", lastLabel=" + this.lastLabel + ", lastPrice=" + this.lastPrice + ", lastHours=" + this.lastHours + ", deviceId=" + this.deviceId + ", staffOwner=" + this.staffOwner + ", staffSpeed=" + this.staffSpeed + ')';
    }
}
