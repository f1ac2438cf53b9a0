;; Upgrades an H2 database file by exporting it with the bundled 1.4.193 driver and re-importing
;; the script with the 2.2.224 driver, all inside a fresh temporary directory. `execute` builds one
;; context map that every task reads, then runs the tasks in a fixed order; each task returns true
;; to let the next one run. The original file is renamed to a .before-upgrade copy before the
;; upgraded file is copied to its path.
(ns ^{:doc "utility namespace to upgrade h2 database from version 1 to 2"} lorvanor.database.h2-db-upgrade
  (:require [babashka.fs :as fs]
            [clojure.java.io :as io]
            [clojure.java.shell :as shell]
            [taoensso.timbre :as log]
            [codescene.features.util.maps :as maps]))

;; Runs a two-argument file operation, then logs msg with src and dest as its two format values;
;; nothing is logged if f throws.
(defn- with-log [f src dest msg]
  (f src dest)
  (log/infof msg src dest))

(defn- h2-tool-params
  [{:keys [tmp-path db-file cp-jar h2-class db-username db-password]}]
  ;; Builds the argument vector for a java process that runs an H2 tool class from the jar copied
  ;; into tmp-path, against the copied database and a zip-compressed backup.zip script in the same
  ;; directory.
  (-> ["java"
       "-cp" (format "%s/%s" tmp-path cp-jar)
       h2-class
       "-url" (format "jdbc:h2:%s/%s" tmp-path db-file)
       "-user" db-username
       "-script" (format "%s/backup.zip" tmp-path)]
      ;; A nil or empty password adds no flag, because into with nil leaves the vector unchanged.
      (into (when (not-empty db-password)
              ["-password" db-password]))
      ;; -options comes last: the H2 tools read every argument after it as an option.
      (conj "-options"
            "compression"
            "zip")))

(defn- copy-jars-and-db-task
  "copy jdbc drivers and db file to tmp-path"
  [{:keys [tmp-path db-file db-suffix db-physical-path]}]
  (with-log fs/copy
    (io/resource "db-upgrade/h2-1.4.193.jar")
    (format "%s/h2-1.4.193.jar" tmp-path)
    "Copy: %s to: %s - done")
  (with-log fs/copy
    (io/resource "db-upgrade/h2-2.2.224.jar")
    (format "%s/h2-2.2.224.jar" tmp-path)
    "Copy: %s to: %s - done")
  ;; The database file is the physical path plus the suffix, so /data/app becomes /data/app.mv.db,
  ;; copied to tmp-path/app.mv.db.
  (with-log fs/copy
    (format "%s.%s" db-physical-path db-suffix)
    (format "%s/%s.%s" tmp-path db-file db-suffix)
    "Copy: %s to: %s - done")
  true)

(defn- export-db-data-task
  "execute in sh the db export using h2 tools on tmp-path"
  [context]
  (let [{:keys [exit out err]}
        (->> (assoc context
                    :cp-jar "h2-1.4.193.jar"
                    :h2-class "org.h2.tools.Script")
             (h2-tool-params)
             (apply shell/sh))]
    (log/infof "Exporting database exit code: %s, out: %s, err: %s" exit out err)
    ;; Only exit code 0 counts as success; any output is logged either way.
    (= 0 exit)))

(defn- rename-old-db-task
  "rename the old db in the tmp-path"
  [{:keys [tmp-path db-file db-suffix]}]
  ;; Frees the file name, so the import creates a new database there rather than writing into the
  ;; old one.
  (with-log fs/move
    (format "%s/%s.%s" tmp-path db-file db-suffix)
    (format "%s/%s.%s_old" tmp-path db-file db-suffix)
    "Move: %s to: %s - done")
  true)

(defn- import-db-data-task
  "execute in sh the db import to new db using h2 tools"
  [context]
  (let [{:keys [exit out err]}
        (->> (assoc context
                    :cp-jar "h2-2.2.224.jar"
                    :h2-class "org.h2.tools.RunScript")
             (h2-tool-params)
             ;; FROM_1X lands after zip, so it is read as one more -options value for the 2.x
             ;; RunScript.
             (#(conj % "FROM_1X"))
             (apply shell/sh))]
    (log/infof "Importing database exit code: %s, out: %s, err: %s" exit out err)
    (= 0 exit)))

(defn- backup-old-db-task
  "rename current db to .before-upgrade"
  [{:keys [db-physical-path db-suffix]}]
  ;; The original is kept beside the new file rather than deleted.
  (with-log fs/move
    (format "%s.%s" db-physical-path db-suffix)
    (format "%s.%s.before-upgrade" db-physical-path db-suffix)
    "Move: %s to: %s - done")
  true)

(defn- copy-upgraded-db-task
  "copy the new db to current location"
  [{:keys [tmp-path db-file db-suffix db-physical-path]}]
  (with-log fs/copy
    (format "%s/%s.%s" tmp-path db-file db-suffix)
    (format "%s.%s" db-physical-path db-suffix)
    "Copy: %s to: %s - done")
  true)

(defn- cleanup-task
  [{:keys [tmp-path]}]
  (log/infof "Deleting temporary upgrade dir: %s " tmp-path)
  (fs/delete-tree tmp-path)
  true)

(defn execute
  [db-physical-path db-username db-password]
  (let [context (assoc (zipmap [:db-physical-path :db-username :db-password]
                               [db-physical-path db-username db-password])
                       :tmp-path (fs/create-temp-dir
                                  {:prefix "csdbupgrade"})
                       :db-suffix "mv.db"
                       :db-file (.getName (io/file db-physical-path)))
        tasks [copy-jars-and-db-task
               export-db-data-task
               rename-old-db-task
               import-db-data-task
               backup-old-db-task
               copy-upgraded-db-task
               cleanup-task]]
    (log/info "Database upgrade: start")
    ;; the password is left out of the logged context
    (log/infof "Working context: %s"  (dissoc context :db-password))
    ;; stops at the first task that fails
    (let [result (some (fn [task]
                         ;; Tasks return true on success, so a false return becomes true here and
                         ;; stops some; a task that throws ends execute without the final log line.
                         (not (task context)))
                       tasks)]
      (log/infof "Database upgrade: %s" (if (not result)
                                          "done"
                                          "failure, please open a support ticket and append the log file!")))))
