/*
 * Deletes library items by id from the database, from external storage, or from both. run parses
 * the comma-separated id list and drops any ids found in HIDDEN_ITEMS, which are reported as fixed
 * folders. It then deletes from the database first and from external storage second. Database
 * deletion calls a stored procedure once per item and commits after each one. On MSSQL, each call
 * is bracketed by temp-table preparation and a finishing procedure call. External deletion hands
 * each id to a single worker obtained from the configuration.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.library.ExternalLibraryWorker;
import com.tortenex.server.library.ExternalLibraryWorkerFactory;
import com.tortenex.server.library.ExternalStorageException;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DatabaseType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/** A tool to delete library items directly. */
@Command(
        name = "delete-library-content",
        group = "library",
        properties = {
            "m_bootstrapConfigFile",
            "m_toolPassword",
            "m_delenda",
            "m_internalDelete",
            "m_externalDelete"
        })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.DeleteLibraryContentCommand")
public class DeleteLibraryContentCommand extends AbstractDatabaseCommand {
    private static Logger s_log = LogManager.getLogger(DeleteLibraryContentCommand.class.getName());

    // A comma-separated list of item ids. Whitespace around each id is trimmed before parsing.
    @CommandArgument(
            labels = {"-i", "--items"},
            flag = true,
            required = true)
    @CommandArgumentHelp(sectionKey = "arg.items")
    private String m_delenda;

    // At least one of this flag and --external must be given, or run refuses to start.
    @CommandArgument(
            labels = {"-d", "--database"},
            flag = true,
            required = false,
            hasExplicitValue = false,
            defaultValue = "false")
    @CommandArgumentHelp(sectionKey = "arg.database")
    private boolean m_internalDelete;

    @CommandArgument(
            labels = {"-e", "--external"},
            flag = true,
            required = false,
            hasExplicitValue = false,
            defaultValue = "false")
    @CommandArgumentHelp(sectionKey = "arg.external")
    private boolean m_externalDelete;

    // Ids that are never deleted. Any requested id found among these values is removed from the
    // work list, and the map key is used only in the message printed for it.
    private static final HashMap<String, Guid> HIDDEN_ITEMS = new HashMap<String, Guid>() {

        {
            put("Root Folder", new Guid("6b67ec30-712e-11dd-7434-00100a64217d"));
            put("RelatedItems", new Guid("4dad81b0-4e2b-44ff-9a6d-ff7b5c862649"));
            put("AnalysisStates", new Guid("864d749e-794c-477f-87ea-03be54fded87"));
            put("Tasks", new Guid("6fdbc6a1-a719-465b-b6ef-94261459a497"));
        }
    };

    @Override
    public void run() throws CommandException {
        // The check happens before any parsing, so a missing location is reported even when the id
        // list is invalid.
        if (!m_internalDelete && !m_externalDelete) {
            throw new CommandException("No location specified from where to delete the items.");
        }

        ArrayList<Guid> delenda = new ArrayList<>();

        // Every id is parsed before any deletion starts. One id that Guid rejects with
        // IllegalArgumentException therefore aborts the whole command with nothing deleted.
        for (String s : m_delenda.split(",")) {
            try {
                delenda.add(new Guid(s.trim()));
            } catch (IllegalArgumentException exc) {
                String message = "Illegal item id: " + s;
                s_log.error(message, exc);
                throw new CommandException(message);
            }
        }

        for (Map.Entry<String, Guid> hiddenItemEntry : HIDDEN_ITEMS.entrySet()) {
            if (delenda.contains(hiddenItemEntry.getValue())) {
                System.out.println("The library item '" + hiddenItemEntry.getKey() + "' ("
                        + hiddenItemEntry.getValue() + ") is a fixed folder and cannot be deleted.");
                // Uses removeAll with a singleton so that every copy of a fixed id is removed,
                // including duplicates in the input. A plain remove would drop only the first
                // copy.
                delenda.removeAll(Collections.singleton(hiddenItemEntry.getValue()));
            }
        }

        // This is reached when every requested id was a fixed folder.
        if (delenda.isEmpty()) {
            System.out.println("No items to delete, exiting...");
            return;
        }

        // The database is handled first. If it fails, the CommandException propagates and external
        // storage is not touched.
        if (m_internalDelete) {
            deleteFromDatabase(delenda);
        }
        if (m_externalDelete) {
            deleteFromExternalStorage(getConfiguration(), delenda);
        }

        System.out.println("Done");
    }

    // Each item is committed on its own. If a later item fails, the items processed before it stay
    // deleted, and the SQLException becomes a CommandException.
    private void deleteFromDatabase(List<Guid> items) {
        Connection con = null;
        try {
            System.out.print("Connecting to the library...");
            con = getConnection();
            System.out.println("OK");
        } catch (CommandException exc) {
            s_log.error("There was an error connecting to the database", exc);
            throw exc;
        }
        System.out.println("Deleting items...");

        PreparedStatement pst = null;
        try {
            for (Guid item : items) {
                String msg = "Deleting item '" + item + "'...";
                s_log.debug(msg);
                System.out.print(msg);
                // For MSSQL-compatible databases, every item gets its own prepare and finish pair
                // around the usp_deleteItem call.
                if (DatabaseType.MSSQL.isCompatibleWith(getDatabaseType())) {
                    prepareDeleteMSSQL(con);
                }
                // Closes the statement left from the previous item before a new one is prepared.
                // On the first pass pst is still null.
                ConnectionUtil.close(pst);
                pst =
                        con.prepareStatement(
                                " {call usp_deleteItem (?, ?, ?, ?, ?, ?)} ");
                pst.setString(1, item.toString());
                pst.setString(2, null);
                pst.setBoolean(3, false);
                pst.setBoolean(4, false);
                pst.setBoolean(5, true);
                pst.setBoolean(6, false);

                pst.execute();
                if (DatabaseType.MSSQL.isCompatibleWith(getDatabaseType())) {
                    finishDeleteMSSQL(con);
                }
                // The commit comes after finishDeleteMSSQL. On MSSQL, the finishing call is
                // therefore part of the same committed unit as the item's delete.
                con.commit();
                System.out.println("OK");
            }
        } catch (SQLException exc) {
            throw new CommandException("There was an error deleting from the database", exc);
        } finally {
            ConnectionUtil.close(pst);
        }
    }

    // Makes sure the session temp table #descendants exists and is empty. It truncates the table
    // if it is present and creates it otherwise, so each item starts with no rows carried over
    // from the previous one.
    private void prepareDeleteMSSQL(Connection con) throws SQLException {
        s_log.debug("Calling usp_prepareDelete() for an MSSQL database");
        Statement stmt = null;
        try {
            stmt = con.createStatement();
            stmt.execute(
                    " IF OBJECT_ID('tempdb.dbo.#descendants', 'U') IS NOT NULL  "
                            + "truncate table #descendants "
                            + " else  "
                            + "create table #descendants (DESCENDANT_ID char(36)) ");
        } finally {
            ConnectionUtil.close(stmt);
        }
    }

    private void finishDeleteMSSQL(Connection con) throws SQLException {
        s_log.debug("Calling usp_finishDelete() for an MSSQL database");
        PreparedStatement pst = null;
        try {
            pst = con.prepareStatement(" {call usp_finishDelete()} ");
            pst.execute();
        } finally {
            ConnectionUtil.close(pst);
        }
    }

    // One worker from ExternalLibraryWorkerFactory serves all items. The first
    // ExternalStorageException stops the loop, leaving later ids undeleted.
    private void deleteFromExternalStorage(
            ConfigurationProperties configProps, List<Guid> items) {
        ExternalLibraryWorker externalLibraryWorker =
                ExternalLibraryWorkerFactory.getWorker(configProps);

        for (Guid id : items) {
            String msg = "Deleting item '" + id + "' from external storage...";
            s_log.debug(msg);
            System.out.print(msg);
            try {
                externalLibraryWorker.deleteItem(id);
            } catch (ExternalStorageException exc) {
                throw new CommandException(exc);
            }
            System.out.println("OK");
        }
    }
}
