package telnolor.pubsub.cluster;

/**
 * Stand-in for the publish-subscribe component's type of a bean that follows the cluster's nodes.
 */
public interface ClusterNodesAware {
}
