;; Checks the H2 upgrade end to end: a 1.4.193 database is built with that version's shell jar,
;; upgrade/execute runs on it, and the 2.2.224 jar reads it back. A wrong password must leave the
;; file bytes unchanged and make no backup.
(ns lorvanor.database.h2-db-upgrade-test
  (:require [clojure.java.io :as io]
            [clojure.java.shell :as shell]
            [clojure.test :refer [deftest is]]
            [babashka.fs :as fs]
            [lorvanor.database.h2-db-upgrade :as upgrade]))

(defn- h2-shell [version path password sql]
  ;; Each version runs its own jar from the test resources in a separate java process.
  (shell/sh "java" "-cp" (.getPath (io/resource (format "db-upgrade/h2-%s.jar" version)))
            "org.h2.tools.Shell" "-url" (str "jdbc:h2:" path)
            "-user" "sa" "-password" password "-sql" sql))

(defn- old-db [password]
  (let [path (str (fs/create-temp-dir {:prefix "upgradetest"}) "/app")]
    (h2-shell "1.4.193" path password
              "create table t(name varchar); insert into t values ('alpha'), ('beta')")
    path))

(deftest upgrades-with-and-without-password
  (doseq [password ["secret" ""]]
    (let [path (old-db password)]
      (is (re-find #"upgrade: done" (with-out-str (upgrade/execute path "sa" password))))
      ;; The [\s\S] pattern lets the match span the newline between the two rows.
      (is (re-find #"alpha[\s\S]*beta" (:out (h2-shell "2.2.224" path password "select name from t"))))
      (is (.exists (io/file (str path ".mv.db.before-upgrade")))))))

(deftest wrong-password-leaves-database-alone
  (let [path (old-db "secret")
        db-bytes #(seq (java.nio.file.Files/readAllBytes (.toPath (io/file (str path ".mv.db")))))
        before (db-bytes)]
    (is (re-find #"upgrade: failure" (with-out-str (upgrade/execute path "sa" "wrong"))))
    (is (= before (db-bytes)))
    (is (not (.exists (io/file (str path ".mv.db.before-upgrade")))))))
