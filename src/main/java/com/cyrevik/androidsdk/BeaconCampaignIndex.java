/*
 * Builds a lookup from a beacon's uuid, major and minor to its campaign, using a RegionFilter
 * decoded from protobuf bytes. indexCampaigns runs once in the constructor. It appends each
 * campaign that has targets to a list and stores that list position in a per-uuid IntHashMap under
 * every compound key its targets give. findCampaign reverses this with the same 32-bit key,
 * buildBundle and getCampaignId read the found campaign's fields, and the remaining getters expose
 * the RegionFilter as is.
 */
package com.cyrevik.androidsdk;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;

import com.cyrevik.model.proto.BeaconRegionStore.BeaconRecord;
import com.cyrevik.model.proto.BeaconRegionStore.BeaconRegion;
import com.cyrevik.model.proto.BeaconRegionStore.Campaign;
import com.cyrevik.model.proto.BeaconRegionStore.CampaignTarget;
import com.cyrevik.model.proto.BeaconRegionStore.RegionFilter;
import com.cyrevik.androidsdk.net.IntHashMap;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.util.ArrayList;
import java.util.Map;

public class BeaconCampaignIndex {
    private SimpleArrayMap<String, IntHashMap> indexByKey = new SimpleArrayMap<>();
    private ArrayList<Campaign> campaigns = new ArrayList<>();
    private final RegionFilter config;

    public BeaconCampaignIndex(RegionFilter regionFilter) {
        this.config = regionFilter;
        indexCampaigns(regionFilter);
    }

    /**
     * Returns null both when the bytes fail to decode and when decoding yields no filter, so
     * callers cannot tell the two apart.
     */
    public static BeaconCampaignIndex parse(byte[] regionData) {
        RegionFilter regionFilter;
        try {
            regionFilter = RegionFilter.fromBytes(regionData);
        } catch (InvalidProtocolBufferNanoException e) {
            return null;
        }
        if (regionFilter == null) {
            return null;
        }
        return new BeaconCampaignIndex(regionFilter);
    }

    /**
     * Writes each campaign's RegionFilter map key into its fields as "BeaconID", which changes the
     * filter's own Campaign objects. Campaigns without targets are not listed and cannot be found.
     */
    private void indexCampaigns(RegionFilter config) {
        if (config.campaigns == null) {
            return;
        }
        for (Map.Entry<String, Campaign> entry : config.campaigns.entrySet()) {
            Campaign campaign = entry.getValue();
            if (campaign != null) {
                Map<String, CampaignTarget> targets = campaign.targets;
                if (targets == null) {
                    continue;
                } else {
                    if (campaign.fields == null) {
                        campaign.fields = new ArrayMap<>();
                    }
                    campaign.fields.put("BeaconID", entry.getKey());
                    // The list position is taken before the add, so it is the index that
                    // findCampaign later passes to campaigns.get.
                    int index = this.campaigns.size();
                    this.campaigns.add(campaign);
                    for (Map.Entry<String, CampaignTarget> targetEntry : targets.entrySet()) {
                        String uuid = targetEntry.getKey();
                        CampaignTarget targetInfo = targetEntry.getValue();
                        int[] keys = targetInfo.indices;
                        // Several campaigns can target one uuid, so an existing per-uuid map is
                        // reused and extended rather than replaced.
                        IntHashMap byMajorMinor = this.indexByKey.get(uuid);
                        if (byMajorMinor == null) {
                            byMajorMinor = new IntHashMap(1, 0.75f);
                        }
                        for (int compoundKey : keys) {
                            byMajorMinor.put(compoundKey, index);
                        }
                        this.indexByKey.put(uuid, byMajorMinor);
                    }
                }
            }
        }
    }

    public Bundle buildBundle(Beacon beacon) {
        Bundle results;
        Campaign campaign = findCampaign(beacon.getUuid(), beacon.major, beacon.minor);
        if (campaign == null) {
            results = null;
        } else {
            Bundle results2 = new Bundle();
            for (Map.Entry<String, String> entry : campaign.fields.entrySet()) {
                results2.putString(entry.getKey(), entry.getValue());
            }
            results = results2;
        }
        return results;
    }

    /**
     * Uuid matching is exact and case-sensitive, and Beacon stores its uuid upper-cased, so index
     * keys must be upper case to match a scanned beacon.
     */
    public Campaign findCampaign(String uuid, int major, int minor) {
        if (this.indexByKey == null) {
            return null;
        }
        IntHashMap majorMinor = null;
        if (this.indexByKey.containsKey(uuid)) {
            majorMinor = this.indexByKey.get(uuid);
        }
        if (majorMinor == null) {
            return null;
        }
        // major in the high 16 bits, minor in the low 16 bits
        int key = (major << 16) + minor;
        int index = majorMinor.find(key);
        if (index == -1) {
            return null;
        }
        return this.campaigns.get(index);
    }

    public boolean hasKey(String uuid) {
        return this.indexByKey.containsKey(uuid);
    }

    public BeaconRegion[] getRules() {
        return this.config.rules;
    }

    public String getCampaignId(Beacon beacon) {
        Campaign campaign = findCampaign(beacon.getUuid(), beacon.major, beacon.minor);
        if (campaign == null) {
            return null;
        }
        return campaign.fields.get("BeaconID");
    }

    public Map<String, BeaconRecord> getTargets() {
        return this.config.records;
    }

    /**
     * Scans config.uuids linearly with a case-sensitive equals and stops at the first match;
     * returns false when config is null.
     */
    public boolean containsId(String id) {
        boolean found = false;
        if (this.config != null) {
            for (String key : this.config.uuids) {
                found = key.equals(id);
                if (found) {
                    break;
                }
            }
        }
        return found;
    }
}
