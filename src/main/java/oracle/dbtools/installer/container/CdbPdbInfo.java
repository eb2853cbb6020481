/*
 * Reads an Oracle database's container layout and the ORDS and APEX users in each container, so an
 * installer can decide which containers to install into, upgrade, validate or skip.
 * adminGetParameters opens a privileged connection, re-prompting for credentials in interactive
 * mode, and passes it to getParameters, which subclasses override. getContainersToProcess lists
 * containers from v$containers and filters them by open mode and the pdb.* install parameters.
 * containersORDSVersion then moves the session into each container and runs one PL/SQL block to
 * classify its ORDS install. These methods change the session's current container with "alter
 * session set container", so they switch back to the root or to the original PDB before returning.
 */
package oracle.dbtools.installer.container;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.install.VersionFormat;
import oracle.dbtools.common.install.VersionNumber;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.jdbc.OracleConnection;

/**
 * Holds no instance fields: all state travels in the Connection and the string maps passed between
 * methods, and getParameters is the hook a subclass fills in.
 */
public abstract class CdbPdbInfo
{
  private static final Log LOG = Log.get(CdbPdbInfo.class);
  
  /**
   * Keys of the map built by getDbinfo. Every value is a string, so numbers and flags are stored
   * as text, for example key.isCDB holds "true" or "false".
   */
  protected static final String CON_ID_KEY = "key.conID";
  
  protected static final String CON_NAME_KEY = "key.conName";
  
  protected static final String IS_CDB_KEY = "key.isCDB";
  
  protected static final String IS_ROOT_KEY = "key.isRoot";
  
  protected static final String SESSION_USER_KEY = "key.sessionUser";
  
  protected static final String DB_VERSION_KEY = "key.dbVersion";
  
  /**
   * Per-container map keys. getContainersInfo and containersORDSVersion write these same strings
   * as literals rather than through the constants, so renaming a constant does not change the keys
   * those methods store.
   */
  protected static final String CON_ORDS_VERSION = "container.schema.version";
  
  protected static final String CON_SCHEMA_DEF_TBS = "container.tablespace.schema.default";
  
  protected static final String CON_SCHEMA_TMP_TBS = "container.tablespace.schema.temporary";
  
  protected static final String CON_PUB_USER_DEF_TBS = "container.tablespace.public.default";
  
  protected static final String CON_PUB_USER_TMP_TBS = "container.tablespace.public.temporary";
  
  protected static final String CON_ORDS_INSTALL_TYPE = "container.install.type";
  
  protected static final String CON_APP_NAME = "container.application.name";
  
  protected static final String CON_APP_ROOT = "container.application.root";
  
  protected static final String CON_APP_PDB = "container.application.pdb";
  
  protected static final String CON_APP_SEED = "container.application.seed";
  
  protected static final String CON_ERROR_MSG = "container.error.msg";
  
  protected static final String CON_APEX_RELEASE = "container.apex.release";
  
  protected static final String CON_APEX_PUBLIC_USER = "container.apex.user.public";
  
  protected static final String CON_APEX_LISTENER = "container.apex.user.listener";
  
  protected static final String CON_APEX_REST_PUBLIC_USER = "container.apex.user.restpublic";
  
  protected static final String CON_PROXIED_GATEWAY_USER = "container.gateway.user";
  
  protected static final String CON_RUNTIME_USER = "container.runtime.user";
  
  protected static final String CON_DB_PRODUCT = "container.db.product";
  
  protected static final String CON_DB_VERSION = "container.db.version";
  
  /**
   * Values stored under container.install.type. NONE means neither ORDS_METADATA nor
   * ORDS_PUBLIC_USER was found, and the three COMMON/LOCAL values record whether each of those
   * users is a common user.
   */
  protected static final String ORDS_NOT_INSTALLED = "NONE";
  
  protected static final String COMMON_USER = "COMMON_USER";
  
  protected static final String COMMON_USER_COMMON_SCHEMA = "COMMON_USER_COMMON_SCHEMA";
  
  protected static final String COMMON_USER_LOCAL_SCHEMA = "COMMON_USER_LOCAL_SCHEMA";
  
  protected static final String LOCAL_USER_LOCAL_SCHEMA = "LOCAL_USER_LOCAL_SCHEMA";
  
  protected static final String CON_RESTRICTED = "container.restricted";
  
  protected static final String CON_MODE = "container.mode";
  
  protected static final String CON_ID = "container.id";
  
  protected static final String CON_PROCESS_TYPE = "container.process.type";
  
  /**
   * UNKNOWN is both the PL/SQL default for the schema version and the install type given to a
   * container whose users are in an inconsistent state.
   */
  protected static final String UNKNOWN = "UNKNOWN";
  
  protected static final String CDB = "CDB";
  
  protected static final String PDB = "PDB";
  
  protected static final String NON_CDB = "NON_CDB";
  
  /**
   * Container names from v$containers. Only CDB$ROOT is treated as the root, and PDB$SEED is
   * always allowed to be opened read write.
   */
  protected static final String CDB_ROOT = "CDB$ROOT";
  
  protected static final String PDB_SEED = "PDB$SEED";
  
  protected static final String CON_DB_TYPE = "container.db.type";
  
  /**
   * Values of v$containers.open_mode and of its restricted column, compared as exact strings
   * including the space in "READ ONLY" and "READ WRITE".
   */
  private static final String MIGRATE = "MIGRATE";
  
  private static final String MOUNTED = "MOUNTED";
  
  private static final String NO = "NO";
  
  private static final String YES = "YES";
  
  private static final String READ_ONLY = "READ ONLY";
  
  private static final String READ_WRITE = "READ WRITE";
  
  /**
   * The application_root, application_pdb and application_seed columns are queried only when the
   * database version does not start with "12.1."; getContainersInfo chooses between the two
   * queries.
   */
  private static final String ALL_CONTAINERS_INFO_SQL = "select con_id, name, open_mode, restricted, application_root, application_pdb, application_seed from v$containers order by con_id";
  
  private static final String ALL_CONTAINERS_REL12_1_SQL = "select con_id, name, open_mode, restricted from v$containers order by con_id";
  
  /**
   * Loop fragment for a session running as ORDS_PUBLIC_USER: it reads sys.all_users, so it fills
   * the name and common flag of each user but leaves the tablespace variables and the application
   * name empty.
   */
  private static final String PUBLIC_USER_FOR_LOOP = "      for c1 in (select username, common from sys.all_users \n                 where username in ('ORDS_METADATA','ORDS_PUBLIC_USER','APEX_PUBLIC_USER','APEX_LISTENER','APEX_REST_PUBLIC_USER')) \n      loop \n        if (c1.username = 'ORDS_METADATA') then \n          l_common_ords_schema := c1.common; \n          l_ords_schema := c1.username; \n          l_total_users := l_total_users + 1; \n        elsif (c1.username = 'ORDS_PUBLIC_USER') then \n          l_common_pub_user := c1.common; \n          l_public_user := c1.username; \n          l_total_users := l_total_users + 1; \n        elsif (c1.username = 'APEX_PUBLIC_USER') then \n          l_apex_public_user := c1.username; \n        elsif (c1.username = 'APEX_LISTENER') then \n          l_apex_listener := c1.username; \n        elsif (c1.username = 'APEX_REST_PUBLIC_USER') then \n          l_apex_rest_public_user := c1.username; \n        end if; \n      end loop; \n";
  
  /**
   * Loop fragment for other session users: it reads sys.dba_users, so it also records default and
   * temporary tablespaces, and on 12.2 or later it looks up an application named ORDS in
   * sys.dba_applications, ignoring any error so that an absent view or row leaves the name empty.
   */
  private static final String SYS_FOR_LOOP = "      for c1 in (select username, common, default_tablespace, temporary_tablespace from sys.dba_users \n                 where username in ('ORDS_METADATA','ORDS_PUBLIC_USER','APEX_PUBLIC_USER','APEX_LISTENER','APEX_REST_PUBLIC_USER')) \n      loop \n        if (c1.username = 'ORDS_METADATA') then \n          l_common_ords_schema := c1.common; \n          l_ords_schema := c1.username; \n          l_tbs_def_ords_schema := c1.default_tablespace; \n          l_tbs_tmp_ords_schema := c1.temporary_tablespace; \n          l_total_users := l_total_users + 1; \n        elsif (c1.username = 'ORDS_PUBLIC_USER') then \n          l_common_pub_user := c1.common; \n          l_public_user := c1.username; \n          l_tbs_def_pub_user := c1.default_tablespace; \n          l_tbs_tmp_pub_user := c1.temporary_tablespace; \n          l_total_users := l_total_users + 1; \n        elsif (c1.username = 'APEX_PUBLIC_USER') then \n          l_apex_public_user := c1.username; \n        elsif (c1.username = 'APEX_LISTENER') then \n          l_apex_listener := c1.username; \n        elsif (c1.username = 'APEX_REST_PUBLIC_USER') then \n          l_apex_rest_public_user := c1.username; \n        end if; \n      end loop; \n      if (sys.dbms_db_version.version > 12) or (sys.dbms_db_version.version = 12 and sys.dbms_db_version.release > 1) then \n        begin \n          execute immediate 'select app_name from sys.dba_applications where app_name = ''ORDS'' ' into l_appl_name; \n        exception \n          when others then \n            null; \n        end; \n      end if; \n";
  
  private static final String REPLACE_FOR_LOOP = "<<REPLACE_FOR_LOOP>>";
  
  /**
   * PL/SQL block with one IN bind (runtime user) followed by 24 OUT binds in the order of the
   * closing assignments. l_total_users counts only ORDS_METADATA and ORDS_PUBLIC_USER, so it is 0,
   * 1 or 2. With 2 it reads ords_metadata.ords_version when that view exists and sets l_err 100
   * when it does not and the container is not the root; with 1 it sets 101 or 102 depending on
   * which user is missing. The <<REPLACE_FOR_LOOP>> marker must be replaced before execution.
   */
  private static final String GET_ORDS_VERSION_SQL = "declare \n   c_runtime_user constant varchar2(200) := ?;  \n   c_query_gateway_config constant varchar2(500) := 'select plsql_gateway_user from ords_metadata.plsql_gateway_config where runtime_user = :a';  \n   c_select_prod constant varchar2(50) := 'select product, ';  \n   c_from_prod_comp_ver   constant varchar2(100) := ' from sys.product_component_version where product like ''Oracle Database%'' fetch first 1 rows only';  \n   c_select_ver_query constant varchar2(200)  := case when SYS.DBMS_DB_VERSION.VERSION >= 18 then  \n                                                   c_select_prod || 'version_full' || c_from_prod_comp_ver  \n                                                 else  \n                                                   c_select_prod || 'version' || c_from_prod_comp_ver \n                                                 end;  \n   l_db_product varchar2(100);  \n   l_db_version varchar2(50);   \n   l_db_name varchar2(255);     \n   l_version varchar2(30) := 'UNKNOWN';  \n   l_ords_schema varchar2(255) := null; \n   l_public_user varchar2(255) := null; \n   l_apex_public_user varchar2(255) := null; \n   l_apex_listener varchar2(255) := null; \n   l_apex_rest_public_user varchar2(255) := null; \n   l_common_pub_user varchar2(30) := 'NO'; \n   l_common_ords_schema varchar2(30) := 'NO'; \n   l_gateway_user varchar2(255) := null; \n   l_runtime_user varchar2(255) := null; \n   l_tbs_def_ords_schema varchar2(255) := ''; \n   l_tbs_tmp_ords_schema varchar2(255) := ''; \n   l_tbs_def_pub_user varchar2(255) := ''; \n   l_tbs_tmp_pub_user varchar2(255) := ''; \n   l_appl_name varchar2(255) := ''; \n   l_is_root varchar2(30) := 'NO'; \n   l_apex_version varchar2(100) := ''; \n   l_err number := 0; \n   l_total_users number := 0; \n   l_version_view_exists number := 0; \n   l_version_origin_con_id number := 0; \n   l_view_exist number := 0; \nbegin \n   $IF SYS.DBMS_DB_VERSION.VERSION >= 12 $THEN \n      if (sys_context('USERENV','CON_NAME') = 'CDB$ROOT') then \n         l_is_root := 'YES'; \n      end if; \n      l_db_name := sys_context('USERENV','CON_NAME'); \n      -- Check if the ords schema and ords public user are common users \n<<REPLACE_FOR_LOOP>>    $ELSE \n      -- DB version 11g \n      l_db_name := sys_context('USERENV','DB_NAME'); \n      -- check if ORDS_METADATA and ORDS_PUBLIC_USER exists; \n      for c1 in (select username from sys.all_users \n                 where username in ('ORDS_METADATA','ORDS_PUBLIC_USER','APEX_PUBLIC_USER','APEX_LISTENER','APEX_REST_PUBLIC_USER')) \n      loop \n        if (c1.username = 'ORDS_METADATA') then \n          l_ords_schema := c1.username; \n          l_total_users := l_total_users + 1; \n        elsif (c1.username = 'ORDS_PUBLIC_USER') then \n          l_public_user := c1.username; \n          l_total_users := l_total_users + 1; \n        elsif (c1.username = 'APEX_PUBLIC_USER') then \n          l_apex_public_user := c1.username; \n        elsif (c1.username = 'APEX_LISTENER') then \n          l_apex_listener := c1.username; \n        elsif (c1.username = 'APEX_REST_PUBLIC_USER') then \n          l_apex_rest_public_user := c1.username; \n        end if; \n      end loop; \n   $END \n   if (l_total_users = 0) then \n      l_version := ''; \n   elsif (l_total_users=2) then \n      select count(*) into l_version_view_exists from all_views where owner='ORDS_METADATA' and view_name='ORDS_VERSION'; \n      if l_version_view_exists >= 1 then \n        if sys.dbms_db_version.VERSION >= 12 then \n          if l_version_view_exists = 1 then \n            execute immediate 'select origin_con_id from all_views where owner=''ORDS_METADATA'' and view_name=''ORDS_VERSION'' ' \n               into l_version_origin_con_id; \n          elsif l_version_view_exists > 1 then \n            begin \n              execute immediate 'select origin_con_id from all_views where owner=''ORDS_METADATA'' and view_name=''ORDS_VERSION'' ' \n                              || ' and origin_con_id = 1' \n                into l_version_origin_con_id; \n              exception \n                when others then \n                   null; \n            end; \n          end if; \n        end if; \n        execute immediate 'select version from ords_metadata.ords_version' into l_version; \n      else \n        if l_is_root = 'NO' then \n          l_err := 100; \n        end if; \n      end if; \n   elsif (l_total_users = 1) then \n      if (l_ords_schema is null and l_public_user is not null) then \n         l_err := 101; \n      elsif (l_public_user is null and l_ords_schema is not null) then \n         l_err := 102; \n      end if; \n   end if; \n  \n   begin \n   -- Get the APEX Release \n   execute immediate 'select version_no from apex_release' into l_apex_version; \n   exception \n     when others then \n      null; \n   end; \n   if (c_runtime_user is not null) and (length(c_runtime_user) > 0) then \n     begin  \n       l_runtime_user := dbms_assert.schema_name(c_runtime_user);  \n       select count(*) into l_view_exist from sys.all_objects where object_name = 'PLSQL_GATEWAY_CONFIG' and owner = 'ORDS_METADATA' and object_type='VIEW'; \n       if l_view_exist > 0 then \n           execute immediate c_query_gateway_config into l_gateway_user using c_runtime_user; \n           dbms_output.put_line('Found PLSQL Gateway User = ' || l_gateway_user); \n       end if; \n     exception \n       when no_data_found then \n         null; \n       when others then \n         dbms_output.put_line('Checking ORDS_METDATA.PLSQL_GATEWAY_CONFIG, ' || sqlerrm); \n     end; \n   end if; \n   execute immediate c_select_ver_query into l_db_product, l_db_version;  \n   ? := l_version; \n   ? := l_err; \n   ? := l_total_users; \n   ? := l_version_view_exists; \n   ? := l_version_origin_con_id; \n   ? := l_ords_schema; \n   ? := l_public_user; \n   ? := l_common_ords_schema; \n   ? := l_common_pub_user; \n   ? := l_tbs_def_ords_schema; \n   ? := l_tbs_tmp_ords_schema; \n   ? := l_tbs_def_pub_user; \n   ? := l_tbs_tmp_pub_user; \n   ? := l_is_root; \n   ? := l_appl_name; \n   ? := l_apex_version; \n   ? := l_apex_listener; \n   ? := l_apex_rest_public_user; \n   ? := l_apex_public_user; \n   ? := l_gateway_user; \n   ? := l_runtime_user; \n   ? := l_db_product; \n   ? := l_db_version; \n   ? := l_db_name; \n end; \n";
  
  /**
   * Five OUT binds: schema version, public user name, ORDS schema name and the two common flags.
   * The version is read only when ORDS_METADATA exists, otherwise it stays 'UNKNOWN', and both
   * common flags default to 'NO'.
   */
  private static final String GET_ORDS_USER_INFO = "declare \n  l_version varchar2(30) := 'UNKNOWN'; \n  l_public_user varchar2(255) := null; \n  l_ords_schema varchar2(255) := null; \n  l_common_pub_user varchar2(30) := 'NO'; \n  l_common_ords_schema varchar2(30) := 'NO'; \nbegin \n for c1 in (select username, common from sys.all_users \n            where username in ('ORDS_METADATA','ORDS_PUBLIC_USER')) \n loop \n  if (c1.username = 'ORDS_METADATA') then \n    execute immediate 'select version from ords_metadata.ords_version' into l_version;  \n    l_ords_schema := c1.username;  \n    l_common_ords_schema := c1.common; \n  elsif (c1.username = 'ORDS_PUBLIC_USER') then  \n    l_public_user := c1.username;  \n    l_common_pub_user := c1.common; \n  end if; \n end loop;  \n ? := l_version; \n ? := l_public_user; \n ? := l_ords_schema; \n ? := l_common_pub_user; \n ? := l_common_ords_schema; \nend;  \n";
  
  /**
   * Five OUT binds: container id, container name, 'true' or 'false' for the root, session user and
   * major database version. Before version 12 the conditional block is compiled out, leaving id 0,
   * an empty name and 'false'.
   */
  private static final String GET_DB_INFO = "declare \n  l_con_id    PLS_INTEGER   := 0; \n  l_con_name  VARCHAR2(200) := ''; \n  l_is_root   VARCHAR2(10)  := 'false'; \nbegin \n  $IF SYS.DBMS_DB_VERSION.VERSION >= 12 $THEN \n    l_con_id := sys_context('USERENV','CON_ID'); \n    l_con_name := sys_context('USERENV','CON_NAME'); \n    if l_con_name = 'CDB$ROOT' then \n      l_is_root := 'true'; \n    end if; \n  $END \n  ? := l_con_id; \n  ? := l_con_name; \n  ? := l_is_root;  \n  ? := sys_context('USERENV','SESSION_USER'); \n  ? := sys.dbms_db_version.version; \nend; \n";
  
  /**
   * Returns the version column of the first product_component_version row whose product starts
   * with "Oracle Database".
   */
  private static final String GET_FULL_DB_VERSION = "declare \n  l_db_version varchar2(320) := null; \nbegin \nselect version into l_db_version from product_component_version where product like 'Oracle Database%' fetch first 1 rows only; \n ? := l_db_version; \nend;  \n";
  
  /**
   * Fragments combined with an enquoted PDB name to open a mounted PDB in restricted read write
   * mode on all instances and to close it again afterwards.
   */
  private static final String ALTER_PLUGGABLE_DATABASE = "alter pluggable database ";
  
  private static final String CLOSE_FORCE = " close force instances=all";
  
  protected static final String ALTER_SET_CONTAINER_SQL = "alter session set container = ";
  
  private static final String OPEN_READ_WRITE_RESTRICTED = " open read write restricted force instances=all";
  
  /**
   * Text written by formatContainerInfo in place of an empty value, so every caret-separated field
   * is present.
   */
  protected static final String NULL_STR = "null";
  
  /**
   * Returns the map produced by getParameters once a privileged connection succeeds. The first
   * pass always uses sys.user and sys.password from the parameters; only in interactive mode, and
   * only after a retryable SQL error, are the user name and password prompted for. Any other
   * failure, and every failure in non-interactive mode, ends in an InstallerException. The
   * connection is closed before this method returns.
   */
  protected Map<String, String> adminGetParameters(CommandConsole console, Map<String, String> installParams, Configuration conf)
    throws Exception
  {
    String dbUrl = UserConnect.getDBUrl(conf, installParams);
    
    String moniker = UserConnect.getConnectionFactoryType(conf, installParams).moniker();
    
    // Adds the resolved database URL and connection factory moniker to a copy of the install
    // parameters, so the connection calls and error messages see the same URL.
    Map<String, String> connParams = Immutables.maps().builder().add(installParams).add("db.url", dbUrl).add("conn.factory.type", moniker).build();
    
    Map<String, String> schemaParams = null;
    boolean interactive;
    boolean connected = false;
    int totalInvalidPwd = 0;
    int totalInvalidUsr = 0;
    
    interactive = InstallUtils.isInteractiveMode(connParams);
    
    Prompt adminUserPrompt = Prompt.builder().headingInstruction(InstallCommandLineMessages.from("INFO_ADMIN_LOGIN")).instruction(InstallCommandLineMessages.from("PROMPT_ADMIN_USER")).build();
    
    String username = null;
    String password = null;
    boolean firstTimePrompt = true;
    try
    {
      // Repeats until a connection succeeds or either retry counter passes its limit; because
      // non-interactive failures throw, in practice only interactive runs loop more than once.
      while ((!connected) && (totalInvalidPwd <= UserConnect.MAX_INVALID_PW_ALLOWED) && (totalInvalidUsr <= UserConnect.MAX_INVALID_USR_ALLOWED)) {
        // firstTimePrompt starts true, so even an interactive run first tries the configured
        // credentials and prompts only on later passes.
        if ((interactive) && (!firstTimePrompt))
        {
          username = adminUserPrompt.prompt(console);
          
          username = UserConnect.checkUsername(username);
          
          Prompt adminPasswordPrompt = Prompt.builder().instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", username), Prompt.Type.PASSWORD).build();
          
          password = adminPasswordPrompt.prompt(console);
          
          // Prompted passwords are passed through Passwords.goingOut and prefixed with "@" before
          // use, whereas passwords from the parameters are used exactly as given.
          password = "@" + Passwords.goingOut(password);
        }
        else
        {
          username = connParams.get("sys.user");
          
          username = UserConnect.checkUsername(username);
          
          password = connParams.get("sys.password");
          
          firstTimePrompt = false;
        }
        try
        {
          // A null connection is treated as a failure with an InstallerException, which is not a
          // SQLException, so it bypasses the retry handling and leaves the method at once.
          Connection conn = UserConnect.getPrivilegeUserConnection(conf, connParams, username, password);Throwable e = null;
          try
          {
            if (conn == null)
            {
              String errMsg = SetupMessages.format("ERR_CONN_FAILED", new Object[] { username, connParams.get("db.url"), "" });
              
              LOG.warning(errMsg);
              throw new InstallerException(errMsg);
            }
            // connected is set before getParameters runs, so the loop ends after this pass even
            // when getParameters throws a SQLException that the catch below treats as retryable.
            connected = true;
            
            // Passes the credentials that actually succeeded, which may have come from the prompts
            // rather than from connParams, on to getParameters.
            Map<String, String> userInfoParams = Immutables.maps().builder().add(connParams).add("sys.user", username).add("sys.password", password).build();
            
            schemaParams = getParameters(conn, userInfoParams);
          }
          catch (Throwable e1)
          {
            e = e1;throw e1;
          }
          finally
          {
            // Closes the connection whether the body succeeded or failed; a failure in close is
            // attached as a suppressed exception to the body's exception rather than replacing it.
            if (conn != null) {
              if (e != null) {
                try
                {
                  conn.close();
                }
                catch (Throwable e1)
                {
                  e.addSuppressed(e1);
                }
              } else {
                conn.close();
              }
            }
          }
        }
        catch (SQLException se)
        {
          boolean tryAgain = false;
          String errMsg;
          if (interactive)
          {
            int errCode = 0;
            // Walks the chain of SQLExceptions and stops at the first of the three recognised
            // error codes; if none matches, errCode holds the code of the last exception in the
            // chain and no retry is offered.
            for (SQLException sqlEx = se; sqlEx != null; sqlEx = sqlEx.getNextException())
            {
              errCode = sqlEx.getErrorCode();
              if ((errCode == UserConnect.INVALID_USERNAME_PASSWORD) || (errCode == UserConnect.INSUFFICIENT_PRIVILEGES) || (errCode == UserConnect.NO_DATA_FOUND)) {
                break;
              }
            }
            // Invalid credentials re-prompt while one more failure stays within the password
            // limit. With a limit of 3, the first three failures each re-prompt and raise the
            // counter to 3, and the fourth throws.
            if ((errCode == UserConnect.INVALID_USERNAME_PASSWORD) && (totalInvalidPwd + 1 <= UserConnect.MAX_INVALID_PW_ALLOWED))
            {
              errMsg = se.getMessage() + SetupMessages.getString("TRY_AGAIN");
              console.println(Translatables.notTranslatable(errMsg));
              
              totalInvalidPwd++;
              tryAgain = true;
            }
            else if ((errCode == UserConnect.INSUFFICIENT_PRIVILEGES) || ((errCode == UserConnect.NO_DATA_FOUND) && (totalInvalidUsr + 1 <= UserConnect.MAX_INVALID_USR_ALLOWED)))
            {
              tryAgain = true;
              errMsg = se.getMessage() + SetupMessages.getString("TRY_AGAIN");
              console.println(Translatables.notTranslatable(errMsg));
              
              totalInvalidUsr++;
            }
          }
          // Any failure not marked for retry is logged with the user and URL and rethrown wrapped
          // in an InstallerException, so the caller sees the original SQLException as the cause.
          if (!tryAgain)
          {
            errMsg = SetupMessages.format("ERR_CONN_FAILED", new Object[] { username, connParams.get("db.url"), se.getMessage() });
            
            LOG.warning(errMsg);
            throw new InstallerException(se);
          }
        }
        // Reached after a retry has been scheduled; if that retry pushed a counter past its limit,
        // the matching "maximum retries" message is thrown instead of prompting again.
        if ((!connected) && ((totalInvalidPwd > UserConnect.MAX_INVALID_PW_ALLOWED) || (totalInvalidUsr > UserConnect.MAX_INVALID_USR_ALLOWED)))
        {
          LOG.warning(SetupMessages.getString("CANNOT_CONNECT_DB"));
          if (totalInvalidPwd > UserConnect.MAX_INVALID_PW_ALLOWED) {
            throw new InstallerException(SetupMessages.getString("MAX_RETRY_PASSWD_ALLOWED"));
          }
          if (totalInvalidUsr > UserConnect.MAX_INVALID_USR_ALLOWED) {
            throw new InstallerException(SetupMessages.getString("MAX_RETRY_USER_ALLOWED"));
          }
          throw new InstallerException(SetupMessages.format("ERR_CONN_FAILED", new Object[] { username, connParams.get("db.url"), "" }));
        }
      }
    }
    finally
    {
      // Drops the local password reference whether the loop returned or threw.
      password = null;
    }
    return schemaParams;
  }
  
  /**
   * Hook called by adminGetParameters with an open privileged connection and the parameters
   * extended with the credentials that worked; this base version ignores both and returns an empty
   * map.
   */
  protected Map<String, String> getParameters(Connection conn, Map<String, String> installParams)
    throws Exception
  {
    return Maps.empty();
  }
  
  /**
   * Decides whether ORDS may be processed in pdbName by looking at the ORDS users in CDB$ROOT.
   * With no ORDS users in the root, or only the public user, it returns true. With both users it
   * returns true only when the root's schema version matches prodVer in release format; otherwise
   * it logs a warning chosen by installerType. An ORDS schema without the public user returns
   * false with no warning. The session is always switched back to pdbName afterwards.
   */
  protected boolean allowToProcessORDSInPDB(Connection conn, String pdbName, String prodVer, String installerType)
    throws Exception
  {
    boolean allow = false;
    try
    {
      Statement alterStmt = ((OracleConnection)conn).createStatement();Throwable e = null;
      try
      {
        // The user query reads the current container, so the session must be in the root for the
        // result to describe the root's ORDS install.
        alterStmt.executeUpdate("alter session set container = CDB$ROOT");
        CallableStatement callStmt = conn.prepareCall(GET_ORDS_USER_INFO);Throwable e1 = null;
        try
        {
          callStmt.registerOutParameter(1, Types.VARCHAR);
          callStmt.registerOutParameter(2, Types.VARCHAR);
          callStmt.registerOutParameter(3, Types.VARCHAR);
          callStmt.registerOutParameter(4, Types.VARCHAR);
          callStmt.registerOutParameter(5, Types.VARCHAR);
          callStmt.execute();
          
          String schemaVersion = callStmt.getString(1);
          String pubUser = callStmt.getString(2);
          String ordsSchema = callStmt.getString(3);
          if ((NullOrEmpty.nullOrEmpty(pubUser)) && (NullOrEmpty.nullOrEmpty(ordsSchema))) {
            allow = true;
          } else if ((!NullOrEmpty.nullOrEmpty(pubUser)) && (NullOrEmpty.nullOrEmpty(ordsSchema))) {
            allow = true;
          } else if ((!NullOrEmpty.nullOrEmpty(pubUser)) && (!NullOrEmpty.nullOrEmpty(ordsSchema))) {
            // The root's version must be present and equal prodVer in release format; an 'UNKNOWN'
            // or empty version falls through to the install or upgrade warning.
            if ((!NullOrEmpty.nullOrEmpty(schemaVersion)) && (sameVersionJuilianDay(prodVer, schemaVersion))) {
              allow = true;
            } else if ("install".equals(installerType)) {
              // Only "install" and "upgrade" produce a warning; any other installerType returns
              // false silently.
              LOG.warning(SetupMessages.format("ERR_INSTALL_PDB_VER_DIFFER", new Object[] { pdbName, schemaVersion, prodVer }));
            } else if ("upgrade".equals(installerType)) {
              LOG.warning(SetupMessages.format("ERR_UPGRADE_PDB_VER_DIFFER", new Object[] { pdbName, schemaVersion, prodVer }));
            }
          }
          LOG.fine(" ordsSchemaVer=" + schemaVersion + " pubUser=" + pubUser + " ordsSchema=" + ordsSchema + " pdbName=" + pdbName + " prodVer=" + prodVer);
        }
        catch (Throwable e2)
        {
          e1 = e2;throw e2;
        }
        finally
        {
          if (callStmt != null) {
            if (e1 != null) {
              try
              {
                callStmt.close();
              }
              catch (Throwable e2)
              {
                e1.addSuppressed(e2);
              }
            } else {
              callStmt.close();
            }
          }
        }
      }
      catch (Throwable e1)
      {
        e = e1;throw e1;
      }
      finally
      {
        if (alterStmt != null) {
          if (e != null) {
            try
            {
              alterStmt.close();
            }
            catch (Throwable e1)
            {
              e.addSuppressed(e1);
            }
          } else {
            alterStmt.close();
          }
        }
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      // Switch the session back to the PDB it was in
      try
      {
        Statement revertContainer = ((OracleConnection)conn).createStatement();Throwable e = null;
        try
        {
          // Runs even when the root query failed; a failure here is only logged, so the caller
          // gets the earlier result or exception, and the session may be left in the root.
          revertContainer.executeUpdate("alter session set container = " + InstallUtils.enquote(pdbName));
        }
        catch (Throwable e1)
        {
          e = e1;throw e1;
        }
        finally
        {
          if (revertContainer != null) {
            if (e != null) {
              try
              {
                revertContainer.close();
              }
              catch (Throwable e1)
              {
                e.addSuppressed(e1);
              }
            } else {
              revertContainer.close();
            }
          }
        }
      }
      catch (Exception e)
      {
        LOG.warning(e.getLocalizedMessage());
      }
    }
    return allow;
  }
  
  /**
   * Splits a comma-separated list into trimmed upper-case names in first-seen order, with repeats
   * collapsed by the set. For example " pdb1, Pdb2 ,PDB1" gives PDB1 and PDB2; a null or empty
   * string gives an empty set.
   */
  private Set<String> extractPdbs(String pdbs)
  {
    Set<String> pdbSet = new LinkedHashSet<>();
    if (!NullOrEmpty.nullOrEmpty(pdbs))
    {
      String[] listPdbs = pdbs.split(",");
      if (listPdbs.length > 0) {
        for (String name : listPdbs) {
          pdbSet.add(name.trim().toUpperCase());
        }
      }
    }
    return pdbSet;
  }
  
  /**
   * PDB$SEED is always added, so the seed, which is normally open read only, is accepted when
   * pdb.open.asneeded is off.
   */
  private Set<String> getPdbsOpenReadWrite(String pdbs)
  {
    Set<String> pdbsOpenReadWrite = extractPdbs(pdbs);
    
    pdbsOpenReadWrite.add("PDB$SEED");
    
    return pdbsOpenReadWrite;
  }
  
  /**
   * Returns the containers to act on, keyed by name, each with its v$containers details.
   * Application containers and names listed in pdb.exclude are dropped silently. Containers that
   * are read only or mounted and not allowed by the parameters are collected into one error,
   * thrown only after every container has been checked, so the message lists them all.
   */
  protected Map<String, Map<String, String>> getContainersToProcess(Connection conn, Map<String, String> installParams, String processType)
    throws Exception
  {
    boolean pdbOpenAsNeeded = false;
    if (installParams.containsKey("pdb.open.asneeded")) {
      pdbOpenAsNeeded = Boolean.valueOf(installParams.get("pdb.open.asneeded")).booleanValue();
    }
    boolean skipReadOnly = false;
    boolean skipClosed = false;
    Set<String> pdbsOpenReadWrite = null;
    // With pdb.open.asneeded true, the skip flags and the read write list are never read: every
    // read only or mounted container is kept, to be opened when needed.
    if (!pdbOpenAsNeeded)
    {
      if (installParams.containsKey("pdb.skip.readonly")) {
        skipReadOnly = Boolean.valueOf(installParams.get("pdb.skip.readonly")).booleanValue();
      }
      if (installParams.containsKey("pdb.skip.closed")) {
        skipClosed = Boolean.valueOf(installParams.get("pdb.skip.closed")).booleanValue();
      }
      pdbsOpenReadWrite = getPdbsOpenReadWrite(installParams.get("pdb.open.readwrite"));
    }
    Set<String> pdbsExclude = extractPdbs(installParams.get("pdb.exclude"));
    
    Map<String, Map<String, String>> containers = getContainersInfo(conn);
    // An empty container list means the v$containers query returned nothing, which this method
    // treats as an error.
    if (NullOrEmpty.nullOrEmpty(containers)) {
      throw new InstallerException(SetupMessages.getString("ERR_CON_INFO_MISSING"));
    }
    ImmutableMap.Builder<String, Map<String, String>> processContainers = Immutables.maps().builder();
    StringBuilder errMsg = new StringBuilder();
    for (String name : containers.keySet())
    {
      Map<String, String> params = containers.get(name);
      String mode = params.get("container.mode");
      // The root and the PDBs use different message templates when a container's mode is reported.
      String conKeyMsg = name.equals("CDB$ROOT") ? "CON_ROOT_MSG" : "CON_PDB_MSG";
      if ((!isApplicationContainer(params)) && 
        (!pdbsExclude.contains(name)))
      {
        ImmutableMap.Builder<String, String> values = Immutables.maps().builder();
        // READ WRITE and MIGRATE containers are always kept; a READ ONLY one is kept if
        // pdb.open.asneeded is on or its name is in the read write list; a MOUNTED one only if
        // pdb.open.asneeded is on. Any other mode is dropped without an error.
        if (mode.equals("READ WRITE"))
        {
          processContainers.add(name, values.add(params).build());
        }
        else if (mode.equals("READ ONLY"))
        {
          if ((pdbOpenAsNeeded) || ((!NullOrEmpty.nullOrEmpty(pdbsOpenReadWrite)) && (pdbsOpenReadWrite.contains(name))))
          {
            processContainers.add(name, values.add(params).build());
          }
          else
          {
            // With pdb.skip.readonly set, a read only container that cannot be opened is left out
            // without adding to the error.
            if (!skipReadOnly) {
              errMsg.append(SetupMessages.format(conKeyMsg, new Object[] { name, mode })).append("\n");
            }
            continue;
          }
        }
        else if (mode.equals("MOUNTED"))
        {
          if (pdbOpenAsNeeded) {
            processContainers.add(name, values.add(params).build());
          } else if (!skipClosed) {
            errMsg.append(SetupMessages.format(conKeyMsg, new Object[] { name, mode })).append("\n");
          }
        }
        else if (mode.equals("MIGRATE")) {
          processContainers.add(name, values.add(params).build());
        }
      }
    }
    // Picks the message that matches the process type; an unrecognised type uses the upgrade
    // message, so new process types still get an error text.
    if (errMsg.length() != 0)
    {
      String msgKey;
      if ("install".equals(processType))
      {
        msgKey = "ERR_CON_REQ_READWRITE_INSTALL";
      }
      else if ("upgrade".equals(processType))
      {
        msgKey = "ERR_CON_REQ_READWRITE_UPGRADE";
      }
      else if ("cdb.upgrade".equals(processType))
      {
        msgKey = "ERR_CON_REQ_READWRITE_CDB_UPGRADE";
      }
      else if ("validate".equals(processType))
      {
        msgKey = "ERR_CON_REQ_READWRITE_VALIDATE";
      }
      else if ("uninstall".equals(processType))
      {
        msgKey = "ERR_CON_REQ_READWRITE_UNINSTALL";
      }
      else if ("restart.only".equals(processType))
      {
        msgKey = "ERR_CON_REQ_READWRITE_RESTART";
      }
      else if ("cdb.migrate".equals(processType))
      {
        msgKey = "ERR_CON_REQ_READWRITE_MIGRATE";
      }
      else
      {
        msgKey = "ERR_CON_REQ_READWRITE_UPGRADE";
      }
      throw new InstallerException(SetupMessages.format(msgKey, new Object[] { errMsg.toString() }));
    }
    return processContainers.build();
  }
  
  /**
   * Prints one console message naming the application containers that were not processed, followed
   * by documentation text chosen by processType. An empty list prints nothing. Names are joined
   * with commas, for example [APP1, APP2] gives "APP1,APP2" and the plural key. install, upgrade
   * and any unrecognised type share the same documentation text.
   */
  protected void checkAppContainers(List<String> appCons, String processType)
  {
    if (appCons.size() == 0) {
      return;
    }
    StringBuilder appConNames = new StringBuilder();
    for (int i = 0; i < appCons.size(); i++) {
      if (i == 0) {
        appConNames.append(appCons.get(i));
      } else {
        appConNames.append(",").append(appCons.get(i));
      }
    }
    String key = appCons.size() == 1 ? "PDB_APP_CON_NAME" : "PDBS_APP_CON_NAMES";
    String msg = SetupMessages.format(key, new Object[] { appConNames.toString() });
    
    String docMsg;
    switch (processType)
    {
    case "install": 
      docMsg = SetupMessages.get("APP_CON_DOC_INSTALL_UPGRADE");
      break;
    case "uninstall": 
      docMsg = SetupMessages.get("APP_CON_DOC_UNINSTALL");
      break;
    case "upgrade": 
      docMsg = SetupMessages.get("APP_CON_DOC_INSTALL_UPGRADE");
      break;
    case "validate": 
      docMsg = SetupMessages.get("APP_CON_DOC_VALIDATE");
      break;
    default: 
      docMsg = SetupMessages.get("APP_CON_DOC_INSTALL_UPGRADE");
    }
    msg = msg + "\n" + docMsg + "\n";
    LOG.console(msg);
  }
  
  /**
   * Passes a null runtime user, which is bound as an empty string, so the PL/SQL block skips the
   * gateway user lookup.
   */
  protected Map<String, Map<String, String>> containersORDSVersion(Connection conn, Map<String, Map<String, String>> containers, boolean pdbOpenAsNeeded, String sessUser)
    throws Exception
  {
    return containersORDSVersion(conn, containers, pdbOpenAsNeeded, sessUser, null);
  }
  
  /**
   * Runs the version block once in each given container and returns a copy of its details extended
   * with ORDS and APEX users, tablespaces, database product and version, and a
   * container.install.type. Application containers and mounted PDBs that may not be opened are
   * left out of the result. Classification errors do not throw: they are stored per container as
   * container.error.msg with type UNKNOWN and only logged together at fine level. With more than
   * one container the session ends in CDB$ROOT.
   */
  protected Map<String, Map<String, String>> containersORDSVersion(Connection conn, Map<String, Map<String, String>> containers, boolean pdbOpenAsNeeded, String sessUser, String runtimeUser)
    throws Exception
  {
    // With a single container no alter statements are issued, so the block runs in whatever
    // container the session is already in.
    boolean useAlterStmt = containers.size() > 1;
    
    StringBuilder errMsg = new StringBuilder();
    // A null runtime user becomes an empty string; Oracle treats an empty VARCHAR2 as NULL, so the
    // block's "is not null" test skips the gateway lookup.
    String userRuntime = runtimeUser == null ? "" : runtimeUser;
    
    // Prints a heading and then one dot per container as progress when a console is available.
    Console console = Console.instance();
    if (console != null) {
      console.format("%n%s", new Object[] { SetupMessages.getString("RETRIEVE_INFO") });
    }
    ImmutableMap.Builder<String, Map<String, String>> processContainers = Immutables.maps().builder();
    try
    {
      Statement alterStmt = useAlterStmt ? ((OracleConnection)conn).createStatement() : null;Throwable e = null;
      try
      {
        // One prepared call is reused for every container; the bind and out parameters are set
        // again before each execution.
        CallableStatement callStmt = conn.prepareCall(getSqlOrdsVersion(sessUser));Throwable e1 = null;
        try
        {
          LOG.fine("\n" + getSqlOrdsVersion(sessUser) + "\n");
          for (String containerName : containers.keySet())
          {
            if (console != null) {
              console.format(".", new Object[0]);
            }
            ImmutableMap.Builder<String, String> values = Immutables.maps().builder();
            Map<String, String> params = containers.get(containerName);
            if (params == null) {
              continue;
            }
            if (!isApplicationContainer(params))
            {
              values.add(params);
              String mode = params.get("container.mode");
              // A mounted PDB is queried only when pdb.open.asneeded is on; mounted PDBs without
              // it are skipped and get no entry in the result. A null or empty mode is still
              // queried.
              boolean processClosedPdb = (!NullOrEmpty.nullOrEmpty(mode)) && (mode.equals("MOUNTED")) && (pdbOpenAsNeeded);
              if ((NullOrEmpty.nullOrEmpty(mode)) || (!mode.equals("MOUNTED")) || (processClosedPdb))
              {
                // Opening a PDB requires the session to be in the root, so the session switches to
                // CDB$ROOT, opens the PDB restricted and read write, and then moves into it.
                if ((useAlterStmt) && (processClosedPdb))
                {
                  alterStmt.executeUpdate("alter session set container = CDB$ROOT");
                  alterStmt.executeUpdate("alter pluggable database " + InstallUtils.enquote(containerName) + " open read write restricted force instances=all");
                }
                if (useAlterStmt) {
                  alterStmt.executeUpdate("alter session set container = " + InstallUtils.enquote(containerName));
                }
                LOG.fine(" setting runtimeUser: " + userRuntime);
                // Position 1 is the runtime user; positions 2 to 25 match the 24 closing
                // assignments of the block in order, with positions 3 to 6 as integers.
                callStmt.setString(1, userRuntime);
                callStmt.registerOutParameter(2, Types.VARCHAR);
                callStmt.registerOutParameter(3, Types.INTEGER);
                callStmt.registerOutParameter(4, Types.INTEGER);
                callStmt.registerOutParameter(5, Types.INTEGER);
                callStmt.registerOutParameter(6, Types.INTEGER);
                callStmt.registerOutParameter(7, Types.VARCHAR);
                callStmt.registerOutParameter(8, Types.VARCHAR);
                callStmt.registerOutParameter(9, Types.VARCHAR);
                callStmt.registerOutParameter(10, Types.VARCHAR);
                callStmt.registerOutParameter(11, Types.VARCHAR);
                callStmt.registerOutParameter(12, Types.VARCHAR);
                callStmt.registerOutParameter(13, Types.VARCHAR);
                callStmt.registerOutParameter(14, Types.VARCHAR);
                callStmt.registerOutParameter(15, Types.VARCHAR);
                callStmt.registerOutParameter(16, Types.VARCHAR);
                callStmt.registerOutParameter(17, Types.VARCHAR);
                callStmt.registerOutParameter(18, Types.VARCHAR);
                callStmt.registerOutParameter(19, Types.VARCHAR);
                callStmt.registerOutParameter(20, Types.VARCHAR);
                callStmt.registerOutParameter(21, Types.VARCHAR);
                callStmt.registerOutParameter(22, Types.VARCHAR);
                callStmt.registerOutParameter(23, Types.VARCHAR);
                callStmt.registerOutParameter(24, Types.VARCHAR);
                callStmt.registerOutParameter(25, Types.VARCHAR);
                callStmt.execute();
                
                // Positions 4 (user count) and 6 (origin container id) are registered but their
                // values are not read here.
                String version = callStmt.getString(2);
                int errNum = callStmt.getInt(3);
                int versionViewExists = callStmt.getInt(5);
                String ordsSchema = callStmt.getString(7);
                String pubUser = callStmt.getString(8);
                String commonOrdsSchema = callStmt.getString(9);
                String commonPubUser = callStmt.getString(10);
                String schemaDefTbs = callStmt.getString(11);
                String schemaTmpTbs = callStmt.getString(12);
                String pubUserDefTbs = callStmt.getString(13);
                String pubUserTmpTbs = callStmt.getString(14);
                String isRoot = callStmt.getString(15);
                String appName = callStmt.getString(16);
                
                String apexRelease = callStmt.getString(17);
                String apexListener = callStmt.getString(18);
                String apexRestPublicUser = callStmt.getString(19);
                String apexPublicUser = callStmt.getString(20);
                
                String gatewayUser = callStmt.getString(21);
                String rtUser = callStmt.getString(22);
                String dbProduct = callStmt.getString(23);
                String dbVersion = callStmt.getString(24);
                String dbName = callStmt.getString(25);
                LOG.fine("dbName: " + dbName + " version: " + version + " ordsSchema: " + ordsSchema + " ordsPubUser: " + pubUser + " gatewayUser: " + gatewayUser + " commonSchema: " + commonOrdsSchema + " commonPubUser: " + commonPubUser + " versionViewExists: " + versionViewExists + " appName: " + appName + " errNum:" + errNum + " apexRelease: " + apexRelease + " gotten runtimeUser: " + rtUser + " dbProduct: " + dbProduct + " dbVersion: " + dbVersion);
                
                // Null or empty outputs are stored as empty strings, so every key is present in
                // each container's map.
                values.add("container.schema.version", NullOrEmpty.nullOrEmpty(version) ? "" : version);
                values.add("container.tablespace.schema.default", NullOrEmpty.nullOrEmpty(schemaDefTbs) ? "" : schemaDefTbs);
                values.add("container.tablespace.schema.temporary", NullOrEmpty.nullOrEmpty(schemaTmpTbs) ? "" : schemaTmpTbs);
                values.add("container.tablespace.public.default", NullOrEmpty.nullOrEmpty(pubUserDefTbs) ? "" : pubUserDefTbs);
                values.add("container.tablespace.public.temporary", NullOrEmpty.nullOrEmpty(pubUserTmpTbs) ? "" : pubUserTmpTbs);
                values.add("container.application.name", NullOrEmpty.nullOrEmpty(appName) ? "" : appName);
                values.add("container.apex.release", NullOrEmpty.nullOrEmpty(apexRelease) ? "" : apexRelease);
                values.add("container.apex.user.listener", NullOrEmpty.nullOrEmpty(apexListener) ? "" : apexListener);
                values.add("container.apex.user.restpublic", NullOrEmpty.nullOrEmpty(apexRestPublicUser) ? "" : apexRestPublicUser);
                values.add("container.apex.user.public", NullOrEmpty.nullOrEmpty(apexPublicUser) ? "" : apexPublicUser);
                values.add("container.gateway.user", NullOrEmpty.nullOrEmpty(gatewayUser) ? "" : gatewayUser);
                values.add("container.runtime.user", NullOrEmpty.nullOrEmpty(rtUser) ? "" : rtUser);
                values.add("container.db.product", NullOrEmpty.nullOrEmpty(dbProduct) ? "" : dbProduct);
                values.add("container.db.version", NullOrEmpty.nullOrEmpty(dbVersion) ? "" : dbVersion);
                // Replaces the container name from v$containers with the block's CON_NAME, or with
                // DB_NAME before version 12.
                values.add("key.conName", NullOrEmpty.nullOrEmpty(dbName) ? "" : dbName);
                
                String err = null;
                // Classifies by which ORDS users exist. Neither gives NONE. Both, with an
                // ORDS_VERSION view, give a type from the two common flags; an ORDS schema that is
                // common while its public user is local is an error. A public user alone is valid
                // only as a common user in the root. An ORDS schema alone is an error. Both users
                // without the view get no type here.
                if ((NullOrEmpty.nullOrEmpty(pubUser)) && (NullOrEmpty.nullOrEmpty(ordsSchema)))
                {
                  values.add("container.install.type", "NONE");
                }
                else if ((!NullOrEmpty.nullOrEmpty(pubUser)) && (!NullOrEmpty.nullOrEmpty(ordsSchema)))
                {
                  if (versionViewExists > 0) {
                    // Example: commonPubUser YES and commonOrdsSchema NO give
                    // COMMON_USER_LOCAL_SCHEMA; NO and YES match none of the three and produce
                    // ERR_INVALID_ORDS_INSTALL.
                    if (("YES".equals(commonPubUser)) && ("YES".equals(commonOrdsSchema))) {
                      values.add("container.install.type", "COMMON_USER_COMMON_SCHEMA");
                    } else if (("YES".equals(commonPubUser)) && ("NO".equals(commonOrdsSchema))) {
                      values.add("container.install.type", "COMMON_USER_LOCAL_SCHEMA");
                    } else if (("NO".equals(commonPubUser)) && ("NO".equals(commonOrdsSchema))) {
                      values.add("container.install.type", "LOCAL_USER_LOCAL_SCHEMA");
                    } else {
                      err = SetupMessages.format("ERR_INVALID_ORDS_INSTALL", new Object[] { pubUser, commonPubUser, ordsSchema, commonOrdsSchema });
                    }
                  }
                }
                else if ((!NullOrEmpty.nullOrEmpty(pubUser)) && (NullOrEmpty.nullOrEmpty(ordsSchema)))
                {
                  if (("YES".equals(isRoot)) && ("YES".equals(commonPubUser))) {
                    values.add("container.install.type", "COMMON_USER");
                  } else {
                    err = SetupMessages.getString("ERR_MISSING_ORDS_METADATA");
                  }
                }
                else if ((NullOrEmpty.nullOrEmpty(pubUser)) && (!NullOrEmpty.nullOrEmpty(ordsSchema)))
                {
                  err = SetupMessages.getString("ERR_MISSING_PUBLIC_USER");
                }
                // Code 100 from the block means both users exist in a non-root container without
                // an ORDS_VERSION view; it is reported only if no other error was found.
                if ((errNum == 100) && (NullOrEmpty.nullOrEmpty(err))) {
                  err = SetupMessages.getString("ERR_MISSING_VERSION");
                }
                if (err != null)
                {
                  String name = containerName;
                  // Containers keyed ORDS_PUBLIC_USER or NON_CDB keep the bare message, the root
                  // and PDBs get their container-specific wrapper, and in every case the install
                  // type becomes UNKNOWN.
                  if (("ORDS_PUBLIC_USER".equals(name)) || ("NON_CDB".equals(name))) {
                    values.add("container.error.msg", err);
                  } else if ("CDB$ROOT".equals(name)) {
                    values.add("container.error.msg", SetupMessages.format("CON_ROOT_MSG", new Object[] { name, err }));
                  } else {
                    values.add("container.error.msg", SetupMessages.format("CON_PDB_MSG", new Object[] { name, err }));
                  }
                  errMsg.append(values.get("container.error.msg")).append("\n");
                  values.add("container.install.type", "UNKNOWN");
                }
                processContainers.add(containerName, values.build());
                // Closes again a PDB that was opened only for this query, after its entry has been
                // added, so the PDB ends in the state it started in.
                if ((useAlterStmt) && (processClosedPdb))
                {
                  alterStmt.executeUpdate("alter session set container = CDB$ROOT");
                  alterStmt.executeUpdate("alter pluggable database " + InstallUtils.enquote(containerName) + " close force instances=all");
                }
              }
            }
          }
          // Leaves the session in the root after all containers, so that callers do not depend on
          // which container was visited last.
          if (useAlterStmt) {
            alterStmt.executeUpdate("alter session set container = CDB$ROOT");
          }
          if (errMsg.length() > 0) {
            LOG.fine(errMsg.toString());
          }
          if (console != null) {
            console.format("%n", new Object[0]);
          }
        }
        catch (Throwable e2)
        {
          e1 = e2;throw e2;
        }
        finally
        {
          if (callStmt != null) {
            if (e1 != null) {
              try
              {
                callStmt.close();
              }
              catch (Throwable e2)
              {
                e1.addSuppressed(e2);
              }
            } else {
              callStmt.close();
            }
          }
        }
      }
      catch (Throwable e1)
      {
        e = e1;throw e1;
      }
      finally
      {
        if (alterStmt != null) {
          if (e != null) {
            try
            {
              alterStmt.close();
            }
            catch (Throwable e1)
            {
              e.addSuppressed(e1);
            }
          } else {
            alterStmt.close();
          }
        }
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    return processContainers.build();
  }
  
  // ORDS_PUBLIC_USER reads sys.all_users; other session users read sys.dba_users including tablespaces and the application name
  private String getSqlOrdsVersion(String sessionUser)
  {
    String sql;
    // Both branches use the same block text and differ only in the loop spliced in at the
    // <<REPLACE_FOR_LOOP>> marker, so the bind positions read by containersORDSVersion are the
    // same in either case.
    if ("ORDS_PUBLIC_USER".equals(sessionUser)) {
      // The block runs in one of two compiled forms chosen by the database major version: 12 and
      // later use the spliced loop with CON_NAME, earlier versions use a loop without common flags
      // and report DB_NAME. APEX release, gateway user and the application name are looked up with
      // their errors ignored, leaving empty values.
      sql = "declare \n   c_runtime_user constant varchar2(200) := ?;  \n   c_query_gateway_config constant varchar2(500) := 'select plsql_gateway_user from ords_metadata.plsql_gateway_config where runtime_user = :a';  \n   c_select_prod constant varchar2(50) := 'select product, ';  \n   c_from_prod_comp_ver   constant varchar2(100) := ' from sys.product_component_version where product like ''Oracle Database%'' fetch first 1 rows only';  \n   c_select_ver_query constant varchar2(200)  := case when SYS.DBMS_DB_VERSION.VERSION >= 18 then  \n                                                   c_select_prod || 'version_full' || c_from_prod_comp_ver  \n                                                 else  \n                                                   c_select_prod || 'version' || c_from_prod_comp_ver \n                                                 end;  \n   l_db_product varchar2(100);  \n   l_db_version varchar2(50);   \n   l_db_name varchar2(255);     \n   l_version varchar2(30) := 'UNKNOWN';  \n   l_ords_schema varchar2(255) := null; \n   l_public_user varchar2(255) := null; \n   l_apex_public_user varchar2(255) := null; \n   l_apex_listener varchar2(255) := null; \n   l_apex_rest_public_user varchar2(255) := null; \n   l_common_pub_user varchar2(30) := 'NO'; \n   l_common_ords_schema varchar2(30) := 'NO'; \n   l_gateway_user varchar2(255) := null; \n   l_runtime_user varchar2(255) := null; \n   l_tbs_def_ords_schema varchar2(255) := ''; \n   l_tbs_tmp_ords_schema varchar2(255) := ''; \n   l_tbs_def_pub_user varchar2(255) := ''; \n   l_tbs_tmp_pub_user varchar2(255) := ''; \n   l_appl_name varchar2(255) := ''; \n   l_is_root varchar2(30) := 'NO'; \n   l_apex_version varchar2(100) := ''; \n   l_err number := 0; \n   l_total_users number := 0; \n   l_version_view_exists number := 0; \n   l_version_origin_con_id number := 0; \n   l_view_exist number := 0; \nbegin \n   $IF SYS.DBMS_DB_VERSION.VERSION >= 12 $THEN \n      if (sys_context('USERENV','CON_NAME') = 'CDB$ROOT') then \n         l_is_root := 'YES'; \n      end if; \n      l_db_name := sys_context('USERENV','CON_NAME'); \n      -- Check if the ords schema and ords public user are common users \n<<REPLACE_FOR_LOOP>>    $ELSE \n      -- DB version 11g \n      l_db_name := sys_context('USERENV','DB_NAME'); \n      -- check if ORDS_METADATA and ORDS_PUBLIC_USER exists; \n      for c1 in (select username from sys.all_users \n                 where username in ('ORDS_METADATA','ORDS_PUBLIC_USER','APEX_PUBLIC_USER','APEX_LISTENER','APEX_REST_PUBLIC_USER')) \n      loop \n        if (c1.username = 'ORDS_METADATA') then \n          l_ords_schema := c1.username; \n          l_total_users := l_total_users + 1; \n        elsif (c1.username = 'ORDS_PUBLIC_USER') then \n          l_public_user := c1.username; \n          l_total_users := l_total_users + 1; \n        elsif (c1.username = 'APEX_PUBLIC_USER') then \n          l_apex_public_user := c1.username; \n        elsif (c1.username = 'APEX_LISTENER') then \n          l_apex_listener := c1.username; \n        elsif (c1.username = 'APEX_REST_PUBLIC_USER') then \n          l_apex_rest_public_user := c1.username; \n        end if; \n      end loop; \n   $END \n   if (l_total_users = 0) then \n      l_version := ''; \n   elsif (l_total_users=2) then \n      select count(*) into l_version_view_exists from all_views where owner='ORDS_METADATA' and view_name='ORDS_VERSION'; \n      if l_version_view_exists >= 1 then \n        if sys.dbms_db_version.VERSION >= 12 then \n          if l_version_view_exists = 1 then \n            execute immediate 'select origin_con_id from all_views where owner=''ORDS_METADATA'' and view_name=''ORDS_VERSION'' ' \n               into l_version_origin_con_id; \n          elsif l_version_view_exists > 1 then \n            begin \n              execute immediate 'select origin_con_id from all_views where owner=''ORDS_METADATA'' and view_name=''ORDS_VERSION'' ' \n                              || ' and origin_con_id = 1' \n                into l_version_origin_con_id; \n              exception \n                when others then \n                   null; \n            end; \n          end if; \n        end if; \n        execute immediate 'select version from ords_metadata.ords_version' into l_version; \n      else \n        if l_is_root = 'NO' then \n          l_err := 100; \n        end if; \n      end if; \n   elsif (l_total_users = 1) then \n      if (l_ords_schema is null and l_public_user is not null) then \n         l_err := 101; \n      elsif (l_public_user is null and l_ords_schema is not null) then \n         l_err := 102; \n      end if; \n   end if; \n  \n   begin \n   -- Get the APEX Release \n   execute immediate 'select version_no from apex_release' into l_apex_version; \n   exception \n     when others then \n      null; \n   end; \n   if (c_runtime_user is not null) and (length(c_runtime_user) > 0) then \n     begin  \n       l_runtime_user := dbms_assert.schema_name(c_runtime_user);  \n       select count(*) into l_view_exist from sys.all_objects where object_name = 'PLSQL_GATEWAY_CONFIG' and owner = 'ORDS_METADATA' and object_type='VIEW'; \n       if l_view_exist > 0 then \n           execute immediate c_query_gateway_config into l_gateway_user using c_runtime_user; \n           dbms_output.put_line('Found PLSQL Gateway User = ' || l_gateway_user); \n       end if; \n     exception \n       when no_data_found then \n         null; \n       when others then \n         dbms_output.put_line('Checking ORDS_METDATA.PLSQL_GATEWAY_CONFIG, ' || sqlerrm); \n     end; \n   end if; \n   execute immediate c_select_ver_query into l_db_product, l_db_version;  \n   ? := l_version; \n   ? := l_err; \n   ? := l_total_users; \n   ? := l_version_view_exists; \n   ? := l_version_origin_con_id; \n   ? := l_ords_schema; \n   ? := l_public_user; \n   ? := l_common_ords_schema; \n   ? := l_common_pub_user; \n   ? := l_tbs_def_ords_schema; \n   ? := l_tbs_tmp_ords_schema; \n   ? := l_tbs_def_pub_user; \n   ? := l_tbs_tmp_pub_user; \n   ? := l_is_root; \n   ? := l_appl_name; \n   ? := l_apex_version; \n   ? := l_apex_listener; \n   ? := l_apex_rest_public_user; \n   ? := l_apex_public_user; \n   ? := l_gateway_user; \n   ? := l_runtime_user; \n   ? := l_db_product; \n   ? := l_db_version; \n   ? := l_db_name; \n end; \n".replace("<<REPLACE_FOR_LOOP>>", "      for c1 in (select username, common from sys.all_users \n                 where username in ('ORDS_METADATA','ORDS_PUBLIC_USER','APEX_PUBLIC_USER','APEX_LISTENER','APEX_REST_PUBLIC_USER')) \n      loop \n        if (c1.username = 'ORDS_METADATA') then \n          l_common_ords_schema := c1.common; \n          l_ords_schema := c1.username; \n          l_total_users := l_total_users + 1; \n        elsif (c1.username = 'ORDS_PUBLIC_USER') then \n          l_common_pub_user := c1.common; \n          l_public_user := c1.username; \n          l_total_users := l_total_users + 1; \n        elsif (c1.username = 'APEX_PUBLIC_USER') then \n          l_apex_public_user := c1.username; \n        elsif (c1.username = 'APEX_LISTENER') then \n          l_apex_listener := c1.username; \n        elsif (c1.username = 'APEX_REST_PUBLIC_USER') then \n          l_apex_rest_public_user := c1.username; \n        end if; \n      end loop; \n");
    } else {
      // Other session users get the dba_users loop, so tablespaces and the application name are
      // filled in whenever the session can read dba_users and dba_applications.
      sql = "declare \n   c_runtime_user constant varchar2(200) := ?;  \n   c_query_gateway_config constant varchar2(500) := 'select plsql_gateway_user from ords_metadata.plsql_gateway_config where runtime_user = :a';  \n   c_select_prod constant varchar2(50) := 'select product, ';  \n   c_from_prod_comp_ver   constant varchar2(100) := ' from sys.product_component_version where product like ''Oracle Database%'' fetch first 1 rows only';  \n   c_select_ver_query constant varchar2(200)  := case when SYS.DBMS_DB_VERSION.VERSION >= 18 then  \n                                                   c_select_prod || 'version_full' || c_from_prod_comp_ver  \n                                                 else  \n                                                   c_select_prod || 'version' || c_from_prod_comp_ver \n                                                 end;  \n   l_db_product varchar2(100);  \n   l_db_version varchar2(50);   \n   l_db_name varchar2(255);     \n   l_version varchar2(30) := 'UNKNOWN';  \n   l_ords_schema varchar2(255) := null; \n   l_public_user varchar2(255) := null; \n   l_apex_public_user varchar2(255) := null; \n   l_apex_listener varchar2(255) := null; \n   l_apex_rest_public_user varchar2(255) := null; \n   l_common_pub_user varchar2(30) := 'NO'; \n   l_common_ords_schema varchar2(30) := 'NO'; \n   l_gateway_user varchar2(255) := null; \n   l_runtime_user varchar2(255) := null; \n   l_tbs_def_ords_schema varchar2(255) := ''; \n   l_tbs_tmp_ords_schema varchar2(255) := ''; \n   l_tbs_def_pub_user varchar2(255) := ''; \n   l_tbs_tmp_pub_user varchar2(255) := ''; \n   l_appl_name varchar2(255) := ''; \n   l_is_root varchar2(30) := 'NO'; \n   l_apex_version varchar2(100) := ''; \n   l_err number := 0; \n   l_total_users number := 0; \n   l_version_view_exists number := 0; \n   l_version_origin_con_id number := 0; \n   l_view_exist number := 0; \nbegin \n   $IF SYS.DBMS_DB_VERSION.VERSION >= 12 $THEN \n      if (sys_context('USERENV','CON_NAME') = 'CDB$ROOT') then \n         l_is_root := 'YES'; \n      end if; \n      l_db_name := sys_context('USERENV','CON_NAME'); \n      -- Check if the ords schema and ords public user are common users \n<<REPLACE_FOR_LOOP>>    $ELSE \n      -- DB version 11g \n      l_db_name := sys_context('USERENV','DB_NAME'); \n      -- check if ORDS_METADATA and ORDS_PUBLIC_USER exists; \n      for c1 in (select username from sys.all_users \n                 where username in ('ORDS_METADATA','ORDS_PUBLIC_USER','APEX_PUBLIC_USER','APEX_LISTENER','APEX_REST_PUBLIC_USER')) \n      loop \n        if (c1.username = 'ORDS_METADATA') then \n          l_ords_schema := c1.username; \n          l_total_users := l_total_users + 1; \n        elsif (c1.username = 'ORDS_PUBLIC_USER') then \n          l_public_user := c1.username; \n          l_total_users := l_total_users + 1; \n        elsif (c1.username = 'APEX_PUBLIC_USER') then \n          l_apex_public_user := c1.username; \n        elsif (c1.username = 'APEX_LISTENER') then \n          l_apex_listener := c1.username; \n        elsif (c1.username = 'APEX_REST_PUBLIC_USER') then \n          l_apex_rest_public_user := c1.username; \n        end if; \n      end loop; \n   $END \n   if (l_total_users = 0) then \n      l_version := ''; \n   elsif (l_total_users=2) then \n      select count(*) into l_version_view_exists from all_views where owner='ORDS_METADATA' and view_name='ORDS_VERSION'; \n      if l_version_view_exists >= 1 then \n        if sys.dbms_db_version.VERSION >= 12 then \n          if l_version_view_exists = 1 then \n            execute immediate 'select origin_con_id from all_views where owner=''ORDS_METADATA'' and view_name=''ORDS_VERSION'' ' \n               into l_version_origin_con_id; \n          elsif l_version_view_exists > 1 then \n            begin \n              execute immediate 'select origin_con_id from all_views where owner=''ORDS_METADATA'' and view_name=''ORDS_VERSION'' ' \n                              || ' and origin_con_id = 1' \n                into l_version_origin_con_id; \n              exception \n                when others then \n                   null; \n            end; \n          end if; \n        end if; \n        execute immediate 'select version from ords_metadata.ords_version' into l_version; \n      else \n        if l_is_root = 'NO' then \n          l_err := 100; \n        end if; \n      end if; \n   elsif (l_total_users = 1) then \n      if (l_ords_schema is null and l_public_user is not null) then \n         l_err := 101; \n      elsif (l_public_user is null and l_ords_schema is not null) then \n         l_err := 102; \n      end if; \n   end if; \n  \n   begin \n   -- Get the APEX Release \n   execute immediate 'select version_no from apex_release' into l_apex_version; \n   exception \n     when others then \n      null; \n   end; \n   if (c_runtime_user is not null) and (length(c_runtime_user) > 0) then \n     begin  \n       l_runtime_user := dbms_assert.schema_name(c_runtime_user);  \n       select count(*) into l_view_exist from sys.all_objects where object_name = 'PLSQL_GATEWAY_CONFIG' and owner = 'ORDS_METADATA' and object_type='VIEW'; \n       if l_view_exist > 0 then \n           execute immediate c_query_gateway_config into l_gateway_user using c_runtime_user; \n           dbms_output.put_line('Found PLSQL Gateway User = ' || l_gateway_user); \n       end if; \n     exception \n       when no_data_found then \n         null; \n       when others then \n         dbms_output.put_line('Checking ORDS_METDATA.PLSQL_GATEWAY_CONFIG, ' || sqlerrm); \n     end; \n   end if; \n   execute immediate c_select_ver_query into l_db_product, l_db_version;  \n   ? := l_version; \n   ? := l_err; \n   ? := l_total_users; \n   ? := l_version_view_exists; \n   ? := l_version_origin_con_id; \n   ? := l_ords_schema; \n   ? := l_public_user; \n   ? := l_common_ords_schema; \n   ? := l_common_pub_user; \n   ? := l_tbs_def_ords_schema; \n   ? := l_tbs_tmp_ords_schema; \n   ? := l_tbs_def_pub_user; \n   ? := l_tbs_tmp_pub_user; \n   ? := l_is_root; \n   ? := l_appl_name; \n   ? := l_apex_version; \n   ? := l_apex_listener; \n   ? := l_apex_rest_public_user; \n   ? := l_apex_public_user; \n   ? := l_gateway_user; \n   ? := l_runtime_user; \n   ? := l_db_product; \n   ? := l_db_version; \n   ? := l_db_name; \n end; \n".replace("<<REPLACE_FOR_LOOP>>", "      for c1 in (select username, common, default_tablespace, temporary_tablespace from sys.dba_users \n                 where username in ('ORDS_METADATA','ORDS_PUBLIC_USER','APEX_PUBLIC_USER','APEX_LISTENER','APEX_REST_PUBLIC_USER')) \n      loop \n        if (c1.username = 'ORDS_METADATA') then \n          l_common_ords_schema := c1.common; \n          l_ords_schema := c1.username; \n          l_tbs_def_ords_schema := c1.default_tablespace; \n          l_tbs_tmp_ords_schema := c1.temporary_tablespace; \n          l_total_users := l_total_users + 1; \n        elsif (c1.username = 'ORDS_PUBLIC_USER') then \n          l_common_pub_user := c1.common; \n          l_public_user := c1.username; \n          l_tbs_def_pub_user := c1.default_tablespace; \n          l_tbs_tmp_pub_user := c1.temporary_tablespace; \n          l_total_users := l_total_users + 1; \n        elsif (c1.username = 'APEX_PUBLIC_USER') then \n          l_apex_public_user := c1.username; \n        elsif (c1.username = 'APEX_LISTENER') then \n          l_apex_listener := c1.username; \n        elsif (c1.username = 'APEX_REST_PUBLIC_USER') then \n          l_apex_rest_public_user := c1.username; \n        end if; \n      end loop; \n      if (sys.dbms_db_version.version > 12) or (sys.dbms_db_version.version = 12 and sys.dbms_db_version.release > 1) then \n        begin \n          execute immediate 'select app_name from sys.dba_applications where app_name = ''ORDS'' ' into l_appl_name; \n        exception \n          when others then \n            null; \n        end; \n      end if; \n");
    }
    return sql;
  }
  
  /**
   * Runs GET_DB_INFO in the current container and returns its results as strings. key.isCDB is
   * "true" when the container id is above 0: sys_context reports 0 in a non-CDB, and the block
   * leaves 0 before version 12. For example a PDB with id 3 gives key.conID "3" and key.isCDB
   * "true", with key.isRoot "false".
   */
  protected Map<String, String> getDbinfo(Connection conn)
    throws SQLException
  {
    ImmutableMap.Builder<String, String> dbInfoMap = Immutables.maps().builder();
    CallableStatement callStmt = conn.prepareCall(GET_DB_INFO);Throwable e = null;
    try
    {
      callStmt.registerOutParameter(1, Types.INTEGER);
      callStmt.registerOutParameter(2, Types.VARCHAR);
      callStmt.registerOutParameter(3, Types.VARCHAR);
      callStmt.registerOutParameter(4, Types.VARCHAR);
      callStmt.registerOutParameter(5, Types.INTEGER);
      callStmt.execute();
      
      int con_id = callStmt.getInt(1);
      
      String conName = callStmt.getString(2);
      String isRootStr = callStmt.getString(3);
      String sessUser = callStmt.getString(4);
      int dbVersion = callStmt.getInt(5);
      
      dbInfoMap.add("key.conID", String.valueOf(con_id));
      dbInfoMap.add("key.conName", conName);
      dbInfoMap.add("key.isRoot", isRootStr);
      dbInfoMap.add("key.sessionUser", sessUser);
      dbInfoMap.add("key.dbVersion", String.valueOf(dbVersion));
      
      boolean isCdb = con_id > 0;
      dbInfoMap.add("key.isCDB", String.valueOf(isCdb));
      LOG.fine(" cdb=" + isCdb + " isRootStr=" + isRootStr + " conName=" + conName + " sessUser=" + sessUser);
    }
    catch (Throwable e1)
    {
      e = e1;throw e1;
    }
    finally
    {
      if (callStmt != null) {
        if (e != null) {
          try
          {
            callStmt.close();
          }
          catch (Throwable e1)
          {
            e.addSuppressed(e1);
          }
        } else {
          callStmt.close();
        }
      }
    }
    return dbInfoMap.build();
  }
  
  /**
   * Parses the major version stored by getDbinfo; a missing key makes Integer.parseInt throw
   * NumberFormatException.
   */
  protected int getDBVersion(Map<String, String> dbInfo)
    throws SQLException
  {
    return Integer.parseInt(dbInfo.get("key.dbVersion"));
  }
  
  /**
   * Returns the version text of the database product row, for example "19.0.0.0.0";
   * getContainersInfo compares its prefix with "12.1.".
   */
  protected String getFullDBVersion(Connection conn)
    throws SQLException
  {
    String dbVersion;
    CallableStatement callStmt = conn.prepareCall(GET_FULL_DB_VERSION);Throwable e = null;
    try
    {
      callStmt.registerOutParameter(1, Types.VARCHAR);
      
      callStmt.execute();
      
      dbVersion = callStmt.getString(1);
    }
    catch (Throwable e1)
    {
      e = e1;throw e1;
    }
    finally
    {
      if (callStmt != null) {
        if (e != null) {
          try
          {
            callStmt.close();
          }
          catch (Throwable e1)
          {
            e.addSuppressed(e1);
          }
        } else {
          callStmt.close();
        }
      }
    }
    return dbVersion;
  }
  
  /**
   * Gives a non-CDB database the same name-to-details shape that getContainersInfo returns, with
   * one entry keyed NON_CDB whose only value is the database type.
   */
  protected Map<String, Map<String, String>> getNonCdbInfo()
    throws Exception
  {
    Map<String, String> info = Immutables.maps().builder().add("container.db.type", "NON_CDB").build();
    
    return Immutables.maps().builder().add("NON_CDB", info).build();
  }
  
  /**
   * Classifies the ORDS install in the session's current container, normally the root, without
   * switching containers. No ORDS users gives NONE; a common public user alone gives COMMON_USER;
   * both users common gives COMMON_USER_COMMON_SCHEMA and also writes the schema version into
   * installParams, so that map must accept put. A common ORDS schema without the public user, and
   * every other combination such as local users, throws an InstallerException.
   */
  protected String getRootInstallInfo(Connection conn, Map<String, String> installParams)
    throws Exception
  {
    String rootInstallType = "UNKNOWN";
    CallableStatement callStmt = conn.prepareCall(GET_ORDS_USER_INFO);Throwable e = null;
    try
    {
      callStmt.registerOutParameter(1, Types.VARCHAR);
      callStmt.registerOutParameter(2, Types.VARCHAR);
      callStmt.registerOutParameter(3, Types.VARCHAR);
      callStmt.registerOutParameter(4, Types.VARCHAR);
      callStmt.registerOutParameter(5, Types.VARCHAR);
      callStmt.execute();
      
      String schemaVersion = callStmt.getString(1);
      
      String pubUser = callStmt.getString(2);
      String ordsSchema = callStmt.getString(3);
      String commonPubUser = callStmt.getString(4);
      String commonOrdsSchema = callStmt.getString(5);
      
      LOG.fine("Root container ords install info:  schemaVersion=" + schemaVersion + " pubUser=" + pubUser + " commonPubUser=" + commonPubUser + " ordsSchema=" + ordsSchema + " commonOrdsSchema=" + commonOrdsSchema);
      if ((NullOrEmpty.nullOrEmpty(ordsSchema)) && (NullOrEmpty.nullOrEmpty(pubUser))) {
        rootInstallType = "NONE";
      } else if ((NullOrEmpty.nullOrEmpty(ordsSchema)) && (!NullOrEmpty.nullOrEmpty(pubUser)) && ("YES".equals(commonPubUser))) {
        rootInstallType = "COMMON_USER";
      } else if ((!NullOrEmpty.nullOrEmpty(ordsSchema)) && ("YES".equals(commonOrdsSchema)) && (!NullOrEmpty.nullOrEmpty(pubUser)) && ("YES".equals(commonPubUser))) {
        rootInstallType = "COMMON_USER_COMMON_SCHEMA";
        installParams.put("schema.version", schemaVersion);
      } else if ((!NullOrEmpty.nullOrEmpty(ordsSchema)) && ("YES".equals(commonOrdsSchema)) && (NullOrEmpty.nullOrEmpty(pubUser))) {
        throw new InstallerException(SetupMessages.getString("ERR_MISSING_PUBLIC_USER"));
      } else {
        throw new InstallerException(SetupMessages.getString("ERR_ROOT_INSTALL"));
      }
      return rootInstallType;
    }
    catch (Throwable e1)
    {
      e = e1;throw e1;
    }
    finally
    {
      if (callStmt != null) {
        if (e != null) {
          try
          {
            callStmt.close();
          }
          catch (Throwable e1)
          {
            e.addSuppressed(e1);
          }
        } else {
          callStmt.close();
        }
      }
    }
  }
  
  /**
   * Reads the runtime.user install parameter; null when it is not set.
   */
  protected String getRuntimeUser(Map<String, String> installParams)
  {
    return installParams.get("runtime.user");
  }
  
  /**
   * True when any of the three application flags is "YES". On 12.1 those keys are never stored, so
   * every container counts as an ordinary one.
   */
  protected boolean isApplicationContainer(Map<String, String> values)
  {
    return ("YES".equals(values.get("container.application.root"))) || ("YES".equals(values.get("container.application.pdb"))) || ("YES".equals(values.get("container.application.seed")));
  }
  
  /**
   * Reads v$containers into a map keyed by container name, each value holding id, open mode,
   * restricted flag, CDB or PDB type and, after 12.1, the three application flags. The full
   * version is read first because the 12.1 view has no application columns and the wider query
   * would fail there.
   */
  private Map<String, Map<String, String>> getContainersInfo(Connection conn)
    throws Exception
  {
    String fullDbVerStr = getFullDBVersion(conn);
    if (NullOrEmpty.nullOrEmpty(fullDbVerStr)) {
      throw new InstallerException("ERR_GET_DB_VERSION");
    }
    // Example: "12.1.0.2.0" selects the four-column query, while "19.0.0.0.0" selects the query
    // with the application columns.
    String sql = fullDbVerStr.startsWith("12.1.") ? "select con_id, name, open_mode, restricted from v$containers order by con_id" : "select con_id, name, open_mode, restricted, application_root, application_pdb, application_seed from v$containers order by con_id";
    
    ImmutableMap.Builder<String, Map<String, String>> containers = Immutables.maps().builder();
    PreparedStatement stmt = conn.prepareStatement(sql);Throwable e = null;
    try
    {
      ResultSet rs = stmt.executeQuery();Throwable e1 = null;
      try
      {
        while (rs.next())
        {
          ImmutableMap.Builder<String, String> info = Immutables.maps().builder();
          
          info.add("container.id", rs.getString("con_id"));
          info.add("container.mode", rs.getString("open_mode"));
          info.add("container.restricted", rs.getString("restricted"));
          if (!fullDbVerStr.startsWith("12.1."))
          {
            info.add("container.application.root", rs.getString("application_root"));
            info.add("container.application.pdb", rs.getString("application_pdb"));
            info.add("container.application.seed", rs.getString("application_seed"));
          }
          String name = rs.getString("name");
          // Only CDB$ROOT is typed CDB; every other row, including PDB$SEED, is typed PDB.
          info.add("container.db.type", name.equals("CDB$ROOT") ? "CDB" : "PDB");
          containers.add(name, info.build());
        }
      }
      catch (Throwable e2)
      {
        e1 = e2;throw e2;
      }
      finally
      {
        if (rs != null) {
          if (e1 != null) {
            try
            {
              rs.close();
            }
            catch (Throwable e2)
            {
              e1.addSuppressed(e2);
            }
          } else {
            rs.close();
          }
        }
      }
    }
    catch (Throwable e1)
    {
      e = e1;throw e1;
    }
    finally
    {
      if (stmt != null) {
        if (e != null) {
          try
          {
            stmt.close();
          }
          catch (Throwable e1)
          {
            e.addSuppressed(e1);
          }
        } else {
          stmt.close();
        }
      }
    }
    return containers.build();
  }
  
  /**
   * A fresh install means no schema version and type NONE. For example ("", "NONE") gives true,
   * while ("UNKNOWN", "NONE") and ("", null) give false.
   */
  protected boolean isInstall(String version, String ordsInstallType)
  {
    return (NullOrEmpty.nullOrEmpty(version)) && (!NullOrEmpty.nullOrEmpty(ordsInstallType)) && (ordsInstallType.equals("NONE"));
  }
  
  /**
   * True when VersionFormat.isEarlierVersion(productVersion, schemaVersion) holds; an empty or
   * "UNKNOWN" schema version and an empty product version always give false, and isUpgrade applies
   * the same test with the arguments swapped.
   */
  protected boolean isInvalidProductVersion(String schemaVersion, String productVersion)
    throws Exception
  {
    if ((!NullOrEmpty.nullOrEmpty(schemaVersion)) && (!"UNKNOWN".equals(schemaVersion)) && (!NullOrEmpty.nullOrEmpty(productVersion)) && (VersionFormat.isEarlierVersion(productVersion, schemaVersion))) {
      return true;
    }
    return false;
  }
  
  /**
   * Same checks as isInvalidProductVersion with the arguments swapped, so for two valid versions
   * at most one of the two methods returns true, and neither does when they compare equal.
   */
  protected boolean isUpgrade(String schemaVersion, String productVersion)
    throws Exception
  {
    if ((!NullOrEmpty.nullOrEmpty(schemaVersion)) && (!"UNKNOWN".equals(schemaVersion)) && (!NullOrEmpty.nullOrEmpty(productVersion)) && (VersionFormat.isEarlierVersion(schemaVersion, productVersion))) {
      return true;
    }
    return false;
  }
  
  /**
   * Reduces both versions with VersionFormat.getReleaseFormat and compares the results with
   * equals; if either string is null or empty the answer is false rather than an exception.
   */
  protected boolean sameVersionJuilianDay(String productVer, String schemaVer)
  {
    if ((!NullOrEmpty.nullOrEmpty(productVer)) && (!NullOrEmpty.nullOrEmpty(schemaVer)))
    {
      VersionNumber pVer = VersionFormat.getReleaseFormat(productVer);
      VersionNumber sVer = VersionFormat.getReleaseFormat(schemaVer);
      if (pVer.equals(sVer)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Builds "name^value1^value2" with "null" in place of an empty value2. For example ("PDB1",
   * "READ WRITE", "") gives "PDB1^READ WRITE^null"; value1 is appended as given, so a null value1
   * also appears as "null".
   */
  protected String formatContainerInfo(String name, String value1, String value2)
  {
    StringBuilder fmt = new StringBuilder();
    fmt.append(name).append("^").append(value1).append("^");
    if (!NullOrEmpty.nullOrEmpty(value2)) {
      fmt.append(value2);
    } else {
      fmt.append("null");
    }
    return fmt.toString();
  }
  
  /**
   * Four-field form of the caret format in which both value2 and value3 are replaced by "null"
   * when empty, for example ("PDB1", "YES", "", "21.4") gives "PDB1^YES^null^21.4".
   */
  protected String formatContainerInfo(String name, String value1, String value2, String value3)
  {
    StringBuilder fmt = new StringBuilder();
    
    String val2 = !NullOrEmpty.nullOrEmpty(value2) ? value2 : "null";
    String val3 = !NullOrEmpty.nullOrEmpty(value3) ? value3 : "null";
    fmt.append(name).append("^").append(value1).append("^").append(val2).append("^").append(val3);
    
    return fmt.toString();
  }
  
  /**
   * Returns an empty string unless the mode is READ ONLY or MOUNTED. Read only uses the read only
   * label with the plain open message, or the restricted mode and open keys when restricted is
   * "YES"; mounted uses the mounted label with CON_MODE and the restricted open message. The mode
   * text is formatted first and then placed into the open message.
   */
  protected String getContainerModeMsg(String mode, String restricted)
  {
    String msg = "";
    if ((NullOrEmpty.nullOrEmpty(mode)) || ((!mode.equals("READ ONLY")) && (!mode.equals("MOUNTED")))) {
      return msg;
    }
    String conMode = SetupMessages.getString("CON_READONLY");
    
    String modeKey = "CON_MODE";
    String msgKey = "CON_MODE_OPEN_RW";
    if (mode.equals("READ ONLY"))
    {
      if ((!NullOrEmpty.nullOrEmpty(restricted)) && (restricted.equals("YES")))
      {
        modeKey = "CON_MODE_RESTRICTED";
        msgKey = "CON_MODE_OPEN_RW_RESTRICTED";
      }
    }
    else if (mode.equals("MOUNTED"))
    {
      conMode = SetupMessages.getString("CON_MOUNTED");
      msgKey = "CON_MODE_OPEN_RW_RESTRICTED";
    }
    return SetupMessages.format(msgKey, new Object[] { SetupMessages.format(modeKey, new Object[] { conMode }) });
  }
  
  /**
   * Formats msgKey with the schema version, blanked when it is empty or "UNKNOWN", and wraps the
   * result in the root or PDB message for the named container.
   */
  protected String getContainerMsg(String msgKey, String name, String schemaVer)
  {
    String tmpSchemaVer = schemaVer;
    if ((NullOrEmpty.nullOrEmpty(tmpSchemaVer)) || (tmpSchemaVer.equals("UNKNOWN"))) {
      tmpSchemaVer = "";
    }
    String msg = SetupMessages.format(msgKey, new Object[] { tmpSchemaVer });
    String conKeyMsg = name.equals("CDB$ROOT") ? "CON_ROOT_MSG" : "CON_PDB_MSG";
    return SetupMessages.format(conKeyMsg, new Object[] { name, msg });
  }
}
