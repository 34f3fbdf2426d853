/*
 * Department in an enterprise address book; each entry points to another by parentid, so a list of
 * these can form a tree.
 */
package bap.plugins.weixin.domain.txl;

/**
 * 企业号通讯录部门
 */
public class DepartmentInfo {

    private Integer id;
    private String name;
    /**
     * Holds another department's id; this class does not check that the parent exists or that no
     * cycle forms.
     */
    private Integer parentid;
    /**
     * Boxed Integer, so an absent value stays null.
     */
    private Integer order;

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

    public Integer getParentid() {
        return parentid;
    }

    public void setParentid(Integer parentid) {
        this.parentid = parentid;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }
}
