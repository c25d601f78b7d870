// Stand-in for the host platform's function tip shown beside a field.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    private LocaleString content;
    private String type;

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
