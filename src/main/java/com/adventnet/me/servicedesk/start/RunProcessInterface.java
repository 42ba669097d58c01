/*
 * The contract each configured dependency service meets: start is called once the server answers
 * at start-up, and shutDown is called at exit.
 */
package com.adventnet.me.servicedesk.start;

/**
 * A dependency service named by its impl-class-name in conf/dependency-services.xml. The
 * installation supplies the implementations; each needs a public no-arg constructor.
 */
public interface RunProcessInterface {
    void start();

    void shutDown();
}
