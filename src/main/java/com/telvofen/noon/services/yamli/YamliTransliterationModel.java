package com.telvofen.noon.services.yamli;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class YamliTransliterationModel {

    /**
     * The "r" key holds the '|'-separated candidate string. The getter returns null when the key
     * is absent.
     */
    @SerializedName("r")
    @Expose
    private String candidates;
    @SerializedName("serverBuild")
    @Expose
    private String serverBuild;
    @SerializedName("staleClient")
    @Expose
    private Boolean staleClient;
    @SerializedName("w")
    @Expose
    private String w;

    /**
     * @return The candidates
     */
    public String getCandidates() {
        return candidates;
    }

    /**
     * @param candidates The candidates
     */
    public void setCandidates(String candidates) {
        this.candidates = candidates;
    }

    /**
     * @return The serverBuild
     */
    public String getServerBuild() {
        return serverBuild;
    }

    /**
     * @param serverBuild The serverBuild
     */
    public void setServerBuild(String serverBuild) {
        this.serverBuild = serverBuild;
    }

    /**
     * @return The staleClient
     */
    public Boolean getStaleClient() {
        return staleClient;
    }

    /**
     * @param staleClient The staleClient
     */
    public void setStaleClient(Boolean staleClient) {
        this.staleClient = staleClient;
    }

    /**
     * @return The w
     */
    public String getW() {
        return w;
    }

    /**
     * @param w The w
     */
    public void setW(String w) {
        this.w = w;
    }
}
