package com.solvimex.cwdb.entity.empty;

import java.io.Serializable;

/**
 * 占位专用，对应无意义的Gson属性
 */
@SuppressWarnings("unused")
public class EmptyResult implements Serializable {
}
