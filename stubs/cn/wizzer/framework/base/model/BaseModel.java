/*
 * Stand-in for the platform's entity base class; nothing of it is used here.
 */
package cn.wizzer.framework.base.model;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {
}
