/*
 * What the server shows about one mission after a status change or release, reduced to its status
 * and shipment version. currentSnapshot reads a detail or current-booking reply; historySnapshot
 * finds the mission's one row in the order history. Either returns null unless the reply clearly
 * describes that request with a status; a missing or malformed version reads as 0.
 */
package com.cyromex.zingodelivery.Common;

import com.cyromex.zingodelivery.Models.HistoryResponse;
import com.cyromex.zingodelivery.Models.PastOrders;
import com.cyromex.zingodelivery.Models.RequestDetailPojo;

public final class DriverMutationEvidence {
    private DriverMutationEvidence() { }

    public static final class Snapshot {
        public final String status;
        public final long version;

        public Snapshot(String status, long version) {
            this.status = status;
            this.version = version;
        }
    }

    public static Snapshot currentSnapshot(RequestDetailPojo body, String requestId) {
        if (body == null || !body.getStatus() || requestId == null
                || !requestId.trim().equals(body.getRequestId())) return null;
        return snapshot(body.getRequest_status(), body.getShipmentVersion());
    }

    public static Snapshot historySnapshot(HistoryResponse body, String requestId) {
        if (body == null || requestId == null || body.getPast_orders() == null
                || !("true".equalsIgnoreCase(body.getStatus()) || "1".equals(body.getStatus()))) {
            return null;
        }
        Snapshot found = null;
        for (PastOrders row : body.getPast_orders()) {
            if (row == null || !requestId.trim().equals(row.getRequest_id())) continue;
            // Two rows for the same mission leave it unclear which one is current.
            if (found != null) return null;
            found = snapshot(row.getRawStatus(), row.getShipmentVersion());
            if (found == null) return null;
        }
        return found;
    }

    private static Snapshot snapshot(String status, String version) {
        if (status == null || status.trim().isEmpty()) return null;
        return new Snapshot(status.trim(), DriverShipmentVersion.parse(version));
    }
}
