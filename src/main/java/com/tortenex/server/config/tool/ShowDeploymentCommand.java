/*
 * Prints the client deployment distribution for one deployment area. The area defaults to the
 * handler's default area. run builds the column headers, with an ID column only when --show-ids is
 * set, and resolves the area before looking up its distribution. An empty area prints a message
 * and returns early. Otherwise the packages are copied, sorted by name with a locale collator, and
 * printed under the distribution's version and description. m_clientDeploymentPackagesDeployed
 * records whether a distribution was found, which getClientPackagesDeployed then reports.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.deployment.DeploymentException;
import com.tortenex.server.util.StringUtil;
import com.tortenex.ws.deployments.ClientDeploymentHandler;
import com.tortenex.ws.deployments.Distribution;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

@Command(
  name = "show-deployment",
  group = "Administration",
  properties =
  {"m_bootstrapConfigFile", "m_toolPassword", "m_area", "m_showIds"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ShowDeploymentCommand")
public class ShowDeploymentCommand extends AbstractDeploymentCommand {

  private static Logger s_log = LogManager.getLogger(ShowDeploymentCommand.class.getName());

  // Stays false when the area has no distribution, because the early return happens before this
  // flag is set.
  private boolean m_clientDeploymentPackagesDeployed = false;

  @CommandArgument(labels =
  {"-a", "--area"}, flag = true, required = false)
  @CommandArgumentHelp(sectionKey = "arg.area")
  private String m_area;

  @CommandArgument(labels =
  {"-s", "--show-ids"}, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
  @CommandArgumentHelp(sectionKey = "arg.show-ids")
  private boolean m_showIds;

  public ShowDeploymentCommand() {
    super(false);
  }

  // Presets the area so that a caller can run the command without parsing arguments.
  public ShowDeploymentCommand(String bootstrap, String toolPassword, String area) {
    super(bootstrap, toolPassword, false);
    m_area = area;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void run(ClientDeploymentHandler deploymentHandler) {
    try {

      @SuppressWarnings("rawtypes")
      List<String> columnHeaders = new ArrayList();

      columnHeaders.add("Name");
      columnHeaders.add("Version");
      columnHeaders.add("Last Modified");

      if (m_showIds) {
        columnHeaders.add("ID");
      }

      // m_area is overwritten with the resolved default, so the heading and the error message
      // below name the area that was actually used.
      if (StringUtil.isEmpty(m_area)) {
        m_area = deploymentHandler.getDefaultDeploymentArea();
        s_log.debug("Area not specified, using the default deployment area '" + m_area + "'.");
      }

      Distribution dist = deploymentHandler.getDistributionInArea(m_area);

      if (dist == null) {
        String msg = "The '" + m_area + "' deployment area is currently empty";
        s_log.debug(msg);
        System.out.println(msg);
        return;
      }
      m_clientDeploymentPackagesDeployed = true;
      // Sorting a new ArrayList leaves the distribution's own package collection in its original
      // order.
      ArrayList<com.tortenex.ws.deployments.Package> packages = new ArrayList(dist.getPackages());

      Collections.sort(packages, new PackageComparator());

      List<List<String>> rows = new ArrayList<>();

      for (com.tortenex.ws.deployments.Package p : packages) {

        List<String> row = new ArrayList<>();

        row.add(p.getName());
        row.add(p.getVersion());
        row.add(DATE_TIME_FORMATTER.format(p.getLastModified().toInstant()));

        // The ID cell is added under the same condition as its header, so the row and header
        // lengths match.
        if (m_showIds) {
          row.add(p.getSeriesId().toString());
        }

        rows.add(row);
      }

      System.out.println("Current deployment in the '" + m_area + "' deployment area:");
      System.out.println("Version: " + dist.getVersion());
      System.out.println("Description: " + dist.getDescription());
      print(columnHeaders, rows);

    } catch (DeploymentException | JAXBException | SAXException ex) {
      // The three checked exception types from the handler calls are reported together with the
      // area name.
      throw new CommandException("Unable to show the deployment in area: " + m_area, ex);
    }
  }

  public boolean getClientPackagesDeployed() {
    return m_clientDeploymentPackagesDeployed;
  }

  // Orders packages by name using the default-locale Collator rather than by raw String.compareTo.
  private static class PackageComparator implements Comparator<com.tortenex.ws.deployments.Package> {

    private final Comparator<Object> m_comparator;

    @SuppressWarnings("unchecked")
    PackageComparator() {
      Collator collator = Collator.getInstance();
      // TERTIARY strength makes differences in base letters, accents and case all affect the
      // order.
      collator.setStrength(Collator.TERTIARY);

      // Collator implements Comparator<Object>, so the cast only narrows the declared field type.
      m_comparator = (Comparator<Object>) collator;
    }

    @Override
    public int compare(com.tortenex.ws.deployments.Package p1, com.tortenex.ws.deployments.Package p2) {
      return m_comparator.compare(p1.getName(), p2.getName());
    }
  }
}
