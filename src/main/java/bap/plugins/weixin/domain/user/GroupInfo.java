/*
 * User group of a service account: numeric id, name and member count, all boxed so absent values
 * stay null.
 */
package bap.plugins.weixin.domain.user;

/**
 * 服务号用户分组
 */
public class GroupInfo {

    private Integer id;
    private String name;
    /**
     * Stored as given; nothing here keeps it in step with any list of members.
     */
    private Integer count;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
