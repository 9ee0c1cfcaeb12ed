/*
 * Empty bean-info class; all introspection behavior comes from SimpleBeanInfo defaults.
 */
package cyvanor;

import java.beans.SimpleBeanInfo;

public class IdcServerBeanBeanInfo extends SimpleBeanInfo{

}
