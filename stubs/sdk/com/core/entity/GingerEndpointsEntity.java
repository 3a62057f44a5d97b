package com.core.entity;

import java.util.ArrayList;

/** Stand-in for the XS evaluation SDK (no registry serves it): the evaluation hosts, {"wss": [...]}. */
public class GingerEndpointsEntity {
    private ArrayList<String> wss;

    public ArrayList<String> getWss() {
        return wss;
    }
}
