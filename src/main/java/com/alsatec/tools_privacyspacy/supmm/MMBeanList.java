package com.alsatec.tools_privacyspacy.supmm;

import java.io.Serializable;
import java.util.List;

public class MMBeanList implements Serializable {
    protected List<MMBean> mmBeanList;

    public List<MMBean> getMmBeanList() {
        return mmBeanList;
    }

    public void setMmBeanList(List<MMBean> mmBeanList) {
        this.mmBeanList = mmBeanList;
    }

}
