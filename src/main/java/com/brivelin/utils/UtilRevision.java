/*
 * Tracks which numeric ranges have been fetched, as an ordered list of start..end segments stored
 * as JSON under "revision_v2" through BriveLinCentral. One shared instance loads the list, and
 * getNextRequest derives the next range to request. addCompleteRequest inserts a finished range,
 * merges touching neighbours and writes the result back.
 */
package com.brivelin.utils;

import com.google.gson.Gson;
import com.brivelin.base.BriveLinCentral;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UtilRevision {

    private static UtilRevision instance = null;
    /**
     * In-memory copy of the list, replaced by each load or store.
     */
    private List<Segment> oRevision = null;

    protected UtilRevision() {

    }

    public static UtilRevision getInstance() {
        if (instance == null) {
            instance = new UtilRevision();
        }
        return instance;
    }

    public void setStoreRevision(List<Segment> oRevision) {
        this.oRevision = oRevision;
        BriveLinCentral.putString("revision_v2", new Gson().toJson(this.oRevision));
    }

    /**
     * Each call loads the list from storage, so a reset of "revision_v2" (as logout does) is seen.
     * A missing or empty stored list becomes one 0..0 segment, so later get(size - 1) calls always
     * find an element.
     */
    public List<Segment> getStoreRevision() {
        oRevision = new ArrayList<Segment>(Arrays.asList(new Gson().fromJson(BriveLinCentral.getString("revision_v2", "[]"), Segment[].class)));
        if (oRevision.size() == 0) {
            Segment oSegment = new Segment();
            oSegment.start = 0;
            oSegment.end = 0;
            oRevision.add(oSegment);
        }
        return oRevision;
    }

    /**
     * Relies on oRevision already being loaded or set. The loop inserts par after the last segment
     * whose end is below par.end. If no segment qualifies, par is not added, but the list is still
     * normalized and stored.
     */
    public void addCompleteRequest(Segment par) {
        for (int i = oRevision.size() - 1; i >= 0; i--) {
            if (oRevision.get(i).end < par.end) {
                oRevision.add(i + 1, par);
                break;
            }
        }
        setStoreRevision(normaliceRevision(oRevision));
    }

    /**
     * With stored [0..100, 150..200], an iNuevo of 200 matches the last end, so the gap 100..150
     * is returned. An iNuevo of 300 gives 200..300. A lone segment ending at iNuevo gives null.
     */
    public Segment getNextRequest(long iNuevo) {
        Segment aux;
        List<Segment> oRevision = getStoreRevision();
        if (oRevision.get(oRevision.size() - 1).end == iNuevo) {
            if (oRevision.size() == 1) {
                aux = null;
            } else {
                aux = new Segment();
                aux.start = oRevision.get(oRevision.size() - 2).end;
                aux.end = oRevision.get(oRevision.size() - 1).start;
            }
        } else {
            aux = new Segment();
            aux.start = oRevision.get(oRevision.size() - 1).end;
            aux.end = iNuevo;
        }
        return aux;
    }

    private List<Segment> normaliceRevision(List<Segment> par) {
        if (par.size() > 0) {
            int len = par.size();
            // Walking backwards keeps removals from shifting unvisited segments. A segment
            // starting at or before its predecessor's end is folded into it, so 0..100 and
            // 100..150 become 0..150.
            for (int i = len - 1; i >= 1; i--) {
                if (par.get(i - 1).end >= par.get(i).start) {
                    par.get(i - 1).end = par.get(i).end;
                    par.remove(i);
                }
            }
        }
        return oRevision;
    }

    public Segment getNewSegment() {
        return new Segment();
    }

    public String showSegment() {
        return BriveLinCentral.getString("revision_v2", "[]");
    }

    public class Segment {
        public long start = 0;
        public long end = 0;
    }
}
