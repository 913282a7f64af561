/*
 * Reads and edits WebDAV access control lists through WebDavManager, using WebDavRepository for
 * the domain prefix, the error language and relative-to-absolute path conversion. The read methods
 * get the ACL through getAclMap, which sorts ACEs into "granted" and "denied" Vectors of AclValue.
 * Batched writes keep shared instance state: init sets the path and an empty queue, addGrant and
 * addDeny queue entries, and execute merges them into the current ACEs and sends one ACL request
 * before clearing the state. That order must hold on one instance, with one batch at a time.
 * revoke instead removes a privilege right away, and the methods ending in R take
 * repository-relative paths.
 */
package jp.prisalio.sakurapocket.synctool.webdav;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import jp.prisalio.sakurapocket.constants.AclConstants;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.synctool.webdav.value.AclValue;

import org.apache.webdav.lib.Ace;
import org.apache.webdav.lib.Privilege;
import org.apache.webdav.lib.properties.AclProperty;
import org.apache.webdav.lib.properties.PrincipalCollectionSetProperty;
import org.apache.webdav.lib.util.QName;

public class AclProcessor implements AclConstants {

    /**
     * Gives the domain that is prefixed to principals, the language for wrapped errors, and
     * getAbsolutePath for the R methods.
     */
    private WebDavRepository webDavRepository = null;
    /**
     * Performs the ACL lookups, the ACL updates and the principal-collection lookup.
     */
    private WebDavManager manager = null;

    /**
     * Construct
     */
    public AclProcessor(WebDavRepository webDavRepository,
                        WebDavManager manager) {
        this.webDavRepository = webDavRepository;
        this.manager = manager;
    }

    /**
     * 対象がReadonlyか判定する。<BR>
     * ユーザー指定ではなく、パス指定のReadonly判定。<BR>
     */
    public boolean isReadonly(String path) throws PropfindException, HttpClientException, MethodException {
        path = WebDavManager.normalize(path);

        // isAll is false, so only ACEs set on this path count; a write deny inherited from a
        // parent does not make the path read-only here.
        HashMap aclMap = getAclMap(path, false);
        if (aclMap != null) {
            Vector denyVector = (Vector) aclMap.get("denied");
            if (denyVector != null) {
                boolean result = false;
                for (int ii = 0; ii < denyVector.size(); ii++) {
                    AclValue aclValue = (AclValue) denyVector.get(ii);
                    if (aclValue != null) {
                        Vector privileges = aclValue.getPrivileges();
                        if (privileges != null) {
                            for (int jj= 0; jj < privileges.size(); jj++) {
                                Privilege privilege = (Privilege) privileges.get(jj);
                                // Namespace and local name are joined as strings, so only "DAV:"
                                // plus "write" matches; "write-acl" or a write grant does not.
                                if ((privilege.getNamespace() + privilege.getName())
                                                            .equals("DAV:write")) {
                                    result = true;
                                    break;
                                }
                            }

                            if (result) {
                                break;
                            }
                        }
                    }
                }

                return result;
            }
        }

        // No ACL, or no ACEs at all, means the path is treated as writable.
        return false;
    }

    /**
     * 対象がReadonlyか判定する。
     */
    public boolean isReadonlyR(String path) throws PropfindException, HttpClientException, MethodException {
        return isReadonly(webDavRepository.getAbsolutePath(path));
    }

    /**
     * Writeを付与されたユーザーを文字列で返す。
     */
    public String getWriteACLUser(String path) throws PropfindException, HttpClientException, MethodException {
        path = WebDavManager.normalize(path);

        // Like isReadonly, this looks only at ACEs set directly on the path.
        HashMap aclMap = getAclMap(path, false);
        if (aclMap == null) {
            return null;
        }

        Vector grantVector = (Vector) aclMap.get("granted");
        if (grantVector == null) {
            return null;
        }

        boolean result = false;
        String writeAclUser = null;
        for (int ii = 0; ii < grantVector.size(); ii++) {
            AclValue aclValue = (AclValue) grantVector.get(ii);
            if (aclValue != null) {
                Vector privileges = aclValue.getPrivileges();
                if (privileges != null) {
                    for (int jj = 0; jj < privileges.size(); jj++) {
                        Privilege privilege = (Privilege) privileges.get(jj);
                        // Among grants, the first DAV:write-acl held by anyone other than the
                        // domain's root role wins.
                        if ((privilege.getNamespace() + privilege.getName())
                                                .equals("DAV:write-acl")) {
                            writeAclUser = aclValue.getUserid();
                            // writeAclUser is assigned before this test, so it may briefly hold
                            // the root role; result stays false in that case and the search goes
                            // on.
                            if (!writeAclUser.equals(webDavRepository.getDomain()
                                                        + "/system/roles/root")) {
                                result = true;
                                break;
                            }
                        }
                    }

                    if (result) {
                        break;
                    }
                }
            }
        }

        // If only the root role holds write-acl, writeAclUser ends as the root id but result is
        // false, so null is returned.
        if (!result) {
            return null;
        }

        return writeAclUser;
    }

    public String getWriteACLUserR(String path) throws PropfindException, HttpClientException, MethodException {
        // Converts the relative path to an absolute one before the same lookup.
        return getWriteACLUser(webDavRepository.getAbsolutePath(path));
    }

    /**
     * Readonlyを付与する。
     */
    public boolean setReadonly(String path, String suffix, String excludePath, boolean isReadonly)
            throws PropfindException, HttpClientException, MethodException {
        path = WebDavManager.normalize(path);

        // Starts a fresh batch and drops any queued entries. Nothing is added to it, so execute
        // sends the current ACEs back unchanged along with the header below.
        init(path);
        HashMap headerValueMap = new HashMap();
        // A null exclude path becomes empty, so with a suffix of "/x" the header value is just
        // "/x".
        if (excludePath == null) {
            excludePath = "";
        }

        if (suffix != null) {
            excludePath += suffix;
        }

        // The flag only picks the header name; both branches send the same value.
        if (isReadonly) {
            headerValueMap.put("X-NG-SET-READONLY", excludePath);
        } else {
            headerValueMap.put("X-NG-CANCEL-READONLY", excludePath);
        }
        execute(headerValueMap);

        // Returns true no matter what execute reports; failures reach the caller only as
        // exceptions.
        return true;
    }

    /**
     * Readonlyを付与する。(Relative path版)
     */
    public boolean setReadonlyR(String path, String suffix, String excludePath, boolean isReadonly)
            throws PropfindException, HttpClientException, MethodException {
        // Resolves the relative path, then behaves exactly like setReadonly.
        return setReadonly(webDavRepository.getAbsolutePath(path), suffix, excludePath, isReadonly);
    }

    /**
     * Returns null when there is no ACL or it has no ACEs. Otherwise both the "granted" and
     * "denied" keys are present, even if their Vectors are empty. With isAll false, inherited ACEs
     * are skipped.
     */
    public HashMap getAclMap(String path, boolean isAll)
            throws PropfindException, HttpClientException, MethodException {

        AclProperty aclProperty = manager.aclfindMethod(path);
        if (aclProperty == null) {
            return null;
        }

        Ace[] aceArray = aclProperty.getAces();
        if (aceArray == null || aceArray.length == 0) {
            return null;
        }

        Vector grantVector = new Vector();
        Vector denyVector = new Vector();
        for (int ii = 0; ii < aceArray.length; ii++) {
            Ace ace = aceArray[ii];
            if ((!isAll) && ace.isInherited()) {
                continue;
            }

            AclValue aclValue = new AclValue();
            aclValue.setUserid(ace.getPrincipal());
            aclValue.setProtect(ace.isProtected());
            boolean isInherited = ace.isInherited();
            // The inheritance fields are set only for inherited ACEs, so non-inherited values keep
            // AclValue's defaults.
            if (isInherited) {
                aclValue.setInherited(isInherited);
                aclValue.setInheritedFrom(ace.getInheritedFrom());
            }

            Vector privilegeVector = new Vector();
            // Copies the privileges into a Vector so callers can index them, as isReadonly and
            // getWriteACLUser do.
            for (Enumeration en = ace.enumeratePrivileges(); en.hasMoreElements();) {
                Privilege privilege = (Privilege) en.nextElement();
                privilegeVector.add(privilege);
            }
            aclValue.setPrivileges(privilegeVector);

            // Positive ACEs count as grants and negative ACEs as denies.
            if (!ace.isNegative()) {
                grantVector.add(aclValue);
            } else {
                denyVector.add(aclValue);
            }
        }

        HashMap aclMap = new HashMap();
        aclMap.put("granted", grantVector);
        aclMap.put("denied", denyVector);

        return aclMap;
    }

    /**
     * permissionを削除する。
     * 
     * @throws HttpClientException
     * @throws MethodException
     */
    public boolean revoke(String permission, String path, String principal)
            throws MethodException, HttpClientException {
        path = WebDavManager.normalize(path);
        // Turns the principal into a domain-qualified href so it can equal ACE principals exactly.
        principal = checkPrincipal(principal, path);
        // The permission is placed in the DAV: namespace, so "write" becomes DAV:write.
        return removePermission(new QName("DAV:", permission), path, principal);
    }



    //-----------------------------------------------------------------
    private boolean addPermission(QName permission, String objectPath, String principal, boolean negative, boolean inheritable)
            throws MethodException, HttpClientException {

        // No ACL for the path means no change and a false result.
        AclProperty aclProperty = manager.aclfindMethod(objectPath);
        if (aclProperty == null) {
            return false;
        }

        // すべてのACEを取得
        Ace[] aces = aclProperty.getAces();
        if (aces == null) {
            aces = new Ace[0];
        }
        Ace requiredAce = null;
        // 必要なACEが存在するかチェック
        for (int i = 0; i < aces.length && requiredAce == null; i++) {
            if (aces[i].isNegative() == negative
                && !aces[i].isProtected()
                && !aces[i].isInherited()
                && aces[i].getPrincipal().equals(principal)) {
                requiredAce = aces[i];
            }
        }

        // Without such an ACE, a new non-protected, non-inherited one is appended on a copy of the
        // array one slot longer.
        if (requiredAce == null) {
            // ACE拡張
            Ace[] newAces = new Ace[aces.length + 1];
            System.arraycopy(aces, 0, newAces, 0, aces.length);
            requiredAce = new Ace(principal, negative, false, false, null);
            newAces[aces.length] = requiredAce;
            aces = newAces;
        }

        // permissionを追加
        requiredAce.addPrivilege(new Privilege(permission.getNamespaceURI(), permission.getLocalName(), null));
        // A non-inheritable change is sent as "principal:localName" next to the ACE list.
        if (inheritable) {
            manager.acl(objectPath, aces, null);
        } else {
            String nonInheritable = principal + ":" + permission.getLocalName();
            manager.acl(objectPath, aces, nonInheritable);
        }

        return false;
    }

    /**
     * リソースから権限を削除する。<br>
     * 
     * 
     * @param permission
     *            削除対象権限
     * @param objectPath
     *            リモートリソースパス
     * @param principal
     *            削除対象ユーザ
     * @return true:成功 false:対象ファイルなど
     * @throws HttpClientException
     * @throws MethodException
     */
    private boolean removePermission(QName permission, String objectPath, String principal)
            throws MethodException, HttpClientException {
        // Returns false and sends nothing when the path has no ACL or no ACE array.
        AclProperty aclProperty = manager.aclfindMethod(objectPath);
        if (aclProperty == null) {
            return false;
        }

        Ace[] aces = aclProperty.getAces();
        if (aces == null) {
            return false;
        }

        // 権限削除
        Privilege requiredPrivilege = new Privilege(permission.getNamespaceURI(), permission.getLocalName(), null);
        boolean success = false;
        // Every editable ACE of the principal loses the privilege, grant and deny alike; success
        // turns true once any removal succeeds and stays true.
        for (int i = 0; i < aces.length; i++) {
            if (aces[i].isProtected() || aces[i].isInherited()) {
                continue;
            }

            if (aces[i].getPrincipal().equals(principal)) {
                boolean result = aces[i].removePrivilege(requiredPrivilege);
                if (success || result) {
                    success = true;
                }
            }
        }
        // When nothing was removed, no ACL request is sent.
        if (!success) {
            return false;
        }

        // The whole modified ACE array is written back in one request.
        manager.acl(objectPath, aces, null);
        return true;
    }



    /**
     * Target path of the current batch. It is null outside init to execute, and in that case
     * execute returns false without a request.
     */
    private String batchPath = null;
    /**
     * Queued BatchACE entries in call order. It is null before init and after execute, so addGrant
     * or addDeny at those times throws NullPointerException.
     */
    private Vector batchACEs = null;
    /**
     * One queued change: a DAV: permission, an already resolved principal, whether it may be
     * inherited, and whether it is a deny.
     */
    private class BatchACE {
        // Member variables
        private QName permission;
        private String principal;
        boolean inheritable;
        boolean negative;

        // Construct
        BatchACE(QName permission, String principal, boolean inheritable, boolean negative) {
            this.permission = permission;
            this.principal = principal;
            this.inheritable = inheritable;
            this.negative = negative;
        }

        // Methods
        public boolean isInheritable() {
            return inheritable;
        }
        public boolean isNegative() {
            return negative;
        }
        public QName getPermission() {
            return permission;
        }
        public String getPrincipal() {
            return principal;
        }
    }

    /**
     * 複数の権限設定を一度に行うメソッドの初期化を行う。<br>
     * WebDavManager.acl()メソッドを呼ぶ際、複数の権限設定を一度に行うための前処理メソッド。<br>
     * このメソッド以外にもaddGrant()メソッドやaddDeny()メソッドを使用する必要がある。<br>
     * <br>
     * 権限の上書きは行えないため、既に権限が設定されている場合はスキップする。<br>
     * 
     * @param path
     *            リモート側絶対パス
     */
    public void init(String path) {
        this.batchPath = WebDavManager.normalize(path);
        this.batchACEs = new Vector();
    }

    /**
     * 権限を与えるメソッド。<br>
     * このメソッドをコール後、excute()やexcute(HashMap headerValueMap)を呼ぶことにより権限設定を行う。<br>
     * 
     * @throws HttpClientException
     * @see jp.prisalio.sakurapocket.synctool.webdav.AclProcessor#execute(HashMap headerValueMap)
     * @see jp.prisalio.sakurapocket.synctool.webdav.AclProcessor#execute()
     */
    public void addGrant(String permission, String parameter) throws HttpClientException {
        // Grants made through this overload are inheritable.
        addGrant(permission, parameter, true);
    }

    /**
     * 権限を与えるメソッド。<br>
     * このメソッドをコール後、excute()やexcute(HashMap headerValueMap)を呼ぶことにより権限設定を行う。<br>
     * 
     * @throws HttpClientException
     * @see jp.prisalio.sakurapocket.synctool.webdav.AclProcessor#execute(HashMap headerValueMap)
     * @see jp.prisalio.sakurapocket.synctool.webdav.AclProcessor#execute()
     */
    public void addGrant(String permission, String parameter, boolean inheritable)
                                                            throws HttpClientException {
        QName q = new QName("DAV:", permission);
        // Resolves the principal against batchPath, which needs init to have run first.
        String principal = checkPrincipal(parameter, this.batchPath);

        // negative false marks this entry as a grant.
        BatchACE batchACE = new BatchACE(q, principal, inheritable, false);
        this.batchACEs.add(batchACE);
    }

    /**
     * 権限をシステムから剥奪する。<br>
     * 
     * @param permission
     *            追加対象権限
     * @param parameter
     *            追加対象ユーザ
     * @throws HttpClientException
     * @see jp.prisalio.sakurapocket.synctool.webdav.AclProcessor#execute(HashMap headerValueMap)
     * @see jp.prisalio.sakurapocket.synctool.webdav.AclProcessor#execute()
     */
    public void addDeny(String permission, String parameter)
            throws HttpClientException {
        // Denies made through this overload are inheritable.
        addDeny(permission, parameter, true);
    }

    /**
     * 権限をシステムから剥奪する。<br>
     * 
     * @param permission
     *            追加対象権限
     * @param parameter
     *            追加対象ユーザ
     * @throws HttpClientException
     * @see jp.prisalio.sakurapocket.synctool.webdav.AclProcessor#execute(HashMap headerValueMap)
     * @see jp.prisalio.sakurapocket.synctool.webdav.AclProcessor#execute()
     */
    public void addDeny(String permission, String parameter, boolean inheritable) throws HttpClientException {
        QName q = new QName("DAV:", permission);
        String principal = checkPrincipal(parameter, this.batchPath);

        // negative true marks this entry as a deny.
        BatchACE batchACE = new BatchACE(q, principal, inheritable, true);
        this.batchACEs.add(batchACE);
    }

    public boolean execute() throws MethodException, HttpClientException {
        // Sends the batch with no extra request headers.
        return execute(null);
    }

    public boolean execute(HashMap headerValueMap) throws MethodException, HttpClientException {
        try {
            // Without a prior init there is nothing to send.
            if (this.batchPath == null) {
                return false;
            }

            AclProperty aclProperty = manager.aclfindMethod(this.batchPath);
            if (aclProperty == null) {
                return false;
            }

            Ace[] aces = aclProperty.getAces();
            if (aces == null) {
                // A missing ACE list is treated as empty so new ACEs can still be appended.
                aces = new Ace[0];
            }

            // 権限設定拡張
            Enumeration enm = this.batchACEs.elements();
            StringBuffer nonInheritable = null;
            while (enm.hasMoreElements()) {
                BatchACE batchACE = (BatchACE) enm.nextElement();
                Ace requiredAce = null;
                // 必要なprincipalを取得
                for (int i = 0; i < aces.length && requiredAce == null; i++) {
                    if (aces[i].isNegative() == batchACE.isNegative()
                        && !aces[i].isProtected()
                        && !aces[i].isInherited()
                        && aces[i].getPrincipal().equals(batchACE.getPrincipal())) {
                        requiredAce = aces[i];
                    }
                }

                Privilege privilege = new Privilege(batchACE.getPermission().getNamespaceURI(), batchACE.getPermission().getLocalName(), null);
                // A newly appended ACE becomes part of aces, so a later entry for the same
                // principal and polarity finds it. Two grants for one user therefore end up in a
                // single ACE.
                if (requiredAce == null) {
                    // ACE拡張
                    Ace[] newAces = new Ace[aces.length + 1];
                    System.arraycopy(aces, 0, newAces, 0, aces.length);
                    requiredAce = new Ace(batchACE.getPrincipal(), batchACE.isNegative(), false, false, null);
                    newAces[aces.length] = requiredAce;
                    aces = newAces;
                } else {
                    // 既に同じ権限があればスキップ
                    Enumeration privileges = requiredAce.enumeratePrivileges();
                    boolean exist = false;
                    while (privileges.hasMoreElements()) {
                        Privilege p = (Privilege) privileges.nextElement();
                        // A privilege the ACE already has is not added twice; the entry still
                        // counts toward the non-inheritable list below.
                        if (p.equals(privilege)) {
                            exist = true;
                            break;
                        }
                    }
                    if (exist) {
                        privilege = null;
                    }
                }

                if (privilege != null) {
                    requiredAce.addPrivilege(privilege);
                }

                if (!batchACE.inheritable) {
                    if (nonInheritable == null) {
                        nonInheritable = new StringBuffer();
                    } else {
                        nonInheritable.append(";");
                    }

                    String p = batchACE.getPrincipal();
                    if (p.startsWith(webDavRepository.getDomain())) {
                        p = p.substring(webDavRepository.getDomain().length());
                    }
                    nonInheritable.append(p);
                    nonInheritable.append(":");
                    nonInheritable.append(batchACE.getPermission().getLocalName());
                }
            }

            // A null third argument means every entry is inheritable.
            if (nonInheritable == null) {
                manager.acl(this.batchPath, aces, null, headerValueMap);
            } else {
                manager.acl(this.batchPath, aces, nonInheritable.toString(), headerValueMap);
            }

        } finally {
            // Clearing in finally means each batch runs at most once, and a failed request also
            // discards the queue.
            this.batchPath = null;
            this.batchACEs = null;
        }

        // A completed request also returns false, so the boolean does not report success; errors
        // arrive as exceptions.
        return false;
    }

    private String checkPrincipal(String principal, String path) throws HttpClientException {
        // Check key words.
        String[] keyWords = new String[] { "all", "authenticated", "unauthenticated", "property", "self", "owner" };
        // Reserved principal keywords are returned as they are, without the domain prefix.
        for (int i = 0; i < keyWords.length; i++) {
            if (keyWords[i].equals(principal)) {
                return principal;
            }
        }

        // Check relative path.
        try {
            // A bare name is prefixed with the principal collection href only when the path
            // reports exactly one such collection. For example, "alice" with collection "/users"
            // becomes "/users/alice".
            if (!principal.startsWith("/") && !principal.startsWith("http")) {
                PrincipalCollectionSetProperty principalCollectionSetProperty
                                            = this.manager.principalCollectionSetFindMethod(path);
                if (principalCollectionSetProperty != null
                        && principalCollectionSetProperty.getHrefs() != null
                        && principalCollectionSetProperty.getHrefs().length == 1) {
                    principal = principalCollectionSetProperty.getHrefs()[0] + "/" + principal;
                }
            }

            // The result is the domain plus the normalized path, which is the form compared
            // against ACE principals.
            return webDavRepository.getDomain() + WebDavManager.normalize(principal);
        } catch (Exception e) {
            // Any failure here, including a null principal hitting startsWith, is rethrown as
            // HttpClientException with the repository's language.
            throw new HttpClientException(webDavRepository.getLang(), 3, e);
        }
    }
}
