/*
 * Collects what a page layout pass produces for later loading: analytics view events, ads,
 * pictures and PDF files, fetch requests and collections, flags, and the free and epub rectangles.
 */
package com.cybetec.calc;

import android.graphics.Rect;

import com.cybetec.model.LoadAd;
import com.cybetec.model.LoadPicture;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalcPageResultData {
    public List<AnalyticsViewEvent> analyticsViewEvents = new ArrayList<>();
    public List<LoadAd> ads;

    public List<LoadPicture> pictures = new ArrayList<LoadPicture>();
    public Set<String> pdfFiles = new LinkedHashSet<>();

    public List<FetchRequest> fetchRequests;
    
    public String sku;

    public SiblingPages siblingPages;

    public Map<String, Boolean> collections;
    public TaskRunMode collectionsRunMode;
    
    public boolean hasFieldClearOnOpen;
    
    public boolean hasVideoOutput;
    
    public Rect freeRect;
    public Rect epubRect;

    public CalcPageResultData() {
        this.fetchRequests = new ArrayList<>();
        this.ads = new ArrayList<>();
    }

    /**
     * Returns a new list of the pictures followed by one LoadPicture per PDF file in the set's
     * insertion order, leaving the fields unchanged.
     */
    public List<LoadPicture> getPicturesList() {
        List<LoadPicture> result = new ArrayList<LoadPicture>(pictures);
        for (String pdfFile: pdfFiles) {
            result.add(new LoadPicture(pdfFile, false, false));
        }
        return result;
    }

    public void addFetchRequest(FetchRequest fetchRequest) {
        // Duplicates are dropped by FetchRequest equality, so each request is listed once.
        if (!fetchRequests.contains(fetchRequest)) {
            fetchRequests.add(fetchRequest);
        }
    }

    /**
     * The map is created on first use and keeps insertion order. For a URL added twice the first
     * hasOnComplete value is kept, but the run mode is still merged through TaskRunMode.max.
     */
    public void addCollection(String collectionUrl, boolean hasOnComplete, TaskRunMode runMode) {
        if (collections == null) {
            collections = new LinkedHashMap<String, Boolean>();
        }

        if (!collections.containsKey(collectionUrl)) {
            collections.put(collectionUrl, hasOnComplete);
        }
        collectionsRunMode = TaskRunMode.max(collectionsRunMode, runMode);
    }
}
