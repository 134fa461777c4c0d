/*
 * Shell command contract: validate arguments, describe itself, then run for an alias.
 */
package top.elvavia.lyMbl.shell;

public interface Command {
    void check(String[] args) throws RuntimeException;

    String help();

    //alias,args
    String function(String alias, String[] args);
}
