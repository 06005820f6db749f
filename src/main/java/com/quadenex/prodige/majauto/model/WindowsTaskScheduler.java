package com.quadenex.prodige.majauto.model;

import com.quadenex.prodige.majauto.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Classe de gestion de planification de tâches sous l'environnemnet Windows
 */
public class WindowsTaskScheduler implements TaskScheduler {

  @Override
  public Status installTask(String taskName, String time, String options) {
    // Removes any task with the same name first, so /create does not clash with an existing one.
    uninstallTask(taskName);

    String user = AppParameterManager.getInstance().getParameter("ptask_user");

    String pwd = AppParameterManager.getInstance().getParameter("ptask_password");
    // The stored password is Base64, and it is decoded only to build the command line.
    pwd = pwd.isEmpty() ? "" : Utility.decode(pwd);

    // The launcher already wraps the executable in escaped quotes, so it nests inside the /tr
    // value, which Java quotes since it holds spaces.
    String task = Utility.getLauncher() + " " + options;

    // Each value is an argument of its own, so a user name or a password with spaces stays whole.
    List<String> cmd = new ArrayList<String>(Arrays.asList("schtasks", "/create", "/tn", taskName, "/tr", task, "/sc", "DAILY", "/st", time));
    // /ru and /rp are added only when the matching parameter is set.
    if (!user.isEmpty()) {
      cmd.addAll(Arrays.asList("/ru", user));
    }
    if (!pwd.isEmpty()) {
      cmd.addAll(Arrays.asList("/rp", pwd));
    }

    try {
      if (!Utility.runCmd(cmd.toArray(new String[0]))) {
        Logger.error("Impossible d'installer la tâche planifiée : échec de la commande");
        return Status.ERROR("Impossible d'installer la tâche planifiée");
      }
    }
    catch (Exception e) {
      Logger.error("Impossible d'installer la tâche planifiée : " + e.getMessage());
      // le mot de passe n'apparaît pas dans le journal
      Logger.debug("Commande: " + (pwd.isEmpty() ? String.join(" ", cmd) : String.join(" ", cmd).replace("/rp " + pwd, "/rp ****")));
      return Status.ERROR("Impossible d'installer la tâche planifiée");
    }

    Logger.info(taskName + " : la tâche planifiée a été créée (" + time + ")");
    return Status.OK();
  }

  @Override
  public Status uninstallTask(String taskName) {

    String cmd = "schtasks /delete /f /tn \"" + taskName + "\" ";
    try {
      // The command result is ignored, so this reports success even when no such task existed.
      // installTask relies on that.
      Utility.runCmd(cmd);
    }
    catch (Exception e) {
      Logger.error("Impossible de désinstaller la tâche planifiée : " + e.getMessage());
      return Status.ERROR("Impossible de désinstaller la tâche planifiée");
    }

    Logger.info(taskName + " : la tâche planifiée a été supprimée");
    return Status.OK();
  }

  @Override
  public boolean isInstalled(String taskName) {
    String cmd = "schtasks /query /tn \"" + taskName + "\" ";
    try {
      HashMap<String, Object> ret = Utility.runCmdWithOutput(cmd);
      boolean ok = (ret.get("return") != null) ? ((Boolean) ret.get("return")).booleanValue() : false;
      String out = (ret.get("out") != null) ? (String) ret.get("out") : "";
      // Output lines were joined without line breaks, so ".*" spans all of it. The task name is
      // used as a regular expression, case-insensitively, so characters like "." keep their regex
      // meaning.
      if (ok && out.toLowerCase().matches(".*" + taskName.toLowerCase() + ".*")) {
        return true;
      }
      else {
        return false;
      }
    }
    catch (Exception e) {
      Logger.error("Échec de l'exécution de la commande : " + e.getMessage());
      return false;
    }
  }

}
