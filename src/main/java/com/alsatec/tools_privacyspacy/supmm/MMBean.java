package com.alsatec.tools_privacyspacy.supmm;

import java.io.Serializable;

public class MMBean implements Serializable {
    public String task_id;
    public String task_name;
    public String release_time_begin;
    public String release_time_end;
    public String app_pkgs;
    public String icon;
    public String url;
}
