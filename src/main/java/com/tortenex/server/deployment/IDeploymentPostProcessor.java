package com.tortenex.server.deployment;

/**
 * Callback interface that is invoked after a Deployment Area has been refreshed.
 */
public interface IDeploymentPostProcessor {

 /** 
  * Invoked when a deployment area has been refreshed.
  * 
  * @param deploymentArea the Deployment Area that has been refreshed.
  */
 public void deploymentAreaRefreshed(DeploymentArea deploymentArea);
}
