/*
 * Holds one message-type node, with its short name and code, full name and code, icon and receiver
 * information. Equality and hashing use only fullCode and nodeCode, so instances can act as keys
 * in hash-based collections.
 */
package cn.com.alnevex.database;

public class MessageTypeInfo {
    public String nodeName;//节点名称
    public String nodeCode;//节点编码
    public String fullName;//节点全称
    public String fullCode;//节点全称编码
    public String infoTypeImg;//节点类型图标
    public String receiverInformation;//接收人员信息（所属用户创建，如果为0代表有权限操作，非0代表无权限操作）

    /**
     * Two entries are equal when fullCode and nodeCode both match, with null equal only to null;
     * names, icon and receiver information are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MessageTypeInfo that = (MessageTypeInfo) o;

        if (fullCode != null ? !fullCode.equals(that.fullCode) : that.fullCode != null)
            return false;
        return nodeCode != null ? nodeCode.equals(that.nodeCode) : that.nodeCode == null;

    }

    /**
     * Uses the same two fields as equals; for example, fullCode null and nodeCode "a" give 31 * 0
     * + 97 = 97.
     */
    @Override
    public int hashCode() {
        int result = fullCode != null ? fullCode.hashCode() : 0;
        result = 31 * result + (nodeCode != null ? nodeCode.hashCode() : 0);
        return result;
    }
}
