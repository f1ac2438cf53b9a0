;; Upgrades the H2 1.4.193 database given as: path user [password]
(require '[lorvanor.database.h2-db-upgrade :as upgrade])
(let [[path user password] *command-line-args*]
  (upgrade/execute path user password))
